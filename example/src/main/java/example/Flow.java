package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.knime.cluster.jobmanager.ClusterJobManagerFactory;
import org.knime.cluster.nodes.failedrowssplitter.FailedRowsSplitterNodeFactory;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * A flow folder: its input table ({@code input.csv}), the node's job manager settings ({@code jobmanager.xml}) and
 * the node, a Failed Rows Splitter.
 */
final class Flow {

    private Flow() {
    }

    /** @return the table of FLOW/input.csv: header line of column names, string cells, row keys Row0, Row1, ... */
    static BufferedDataTable readTable(final File flow) throws IOException {
        final List<String> lines = Files.readAllLines(new File(flow, "input.csv").toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            throw new IOException("No header line in " + new File(flow, "input.csv"));
        }
        final DataTableSpec spec = new DataTableSpec(Arrays.stream(lines.get(0).split(",", -1))
            .map(name -> new DataColumnSpec(name.trim(), StringCell.class)).toArray(DataColumnSpec[]::new));
        final BufferedDataContainer container = new BufferedDataContainer(spec);
        int row = 0;
        for (final String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            final String[] values = Arrays.copyOf(line.split(",", -1), spec.getNumColumns());
            container.addRowToTable(new DefaultRow("Row" + row++, Arrays.stream(values)
                .map(v -> new StringCell(v == null ? "" : v.trim())).toArray(DataCell[]::new)));
        }
        container.close();
        return container.getTable();
    }

    /**
     * @param required whether FLOW must hold saved settings
     * @return a new Cluster Executor job manager with FLOW's saved settings, if there are any
     */
    static NodeExecutionJobManager loadManager(final File flow, final boolean required)
        throws IOException, InvalidSettingsException {
        final NodeExecutionJobManager manager = new ClusterJobManagerFactory().getInstance();
        final File file = settingsFile(flow);
        if (required && !file.isFile()) {
            throw new IOException("No job manager settings in " + flow + ": run \"configure " + flow + "\" first");
        }
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                manager.load(NodeSettings.loadFromXML(in));
            }
        }
        return manager;
    }

    /** Saves the job manager's settings into FLOW. */
    static void saveManager(final NodeExecutionJobManager manager, final File flow) throws IOException {
        final NodeSettings settings = new NodeSettings("jobmanager");
        manager.save(settings);
        try (OutputStream out = new FileOutputStream(settingsFile(flow))) {
            settings.saveToXML(out);
        }
    }

    /** @return a new Failed Rows Splitter in the project on the input, run by the job manager (null: in-process) */
    static NativeNodeContainer addNode(final WorkflowManager project, final BufferedDataTable input,
        final NodeExecutionJobManager manager) {
        final NativeNodeContainer node = project.getNodeContainer(
            project.createAndAddNode(new FailedRowsSplitterNodeFactory()), NativeNodeContainer.class, true);
        node.setInData(1, input);
        node.setJobManager(manager);
        return node;
    }

    private static File settingsFile(final File flow) {
        return new File(flow, "jobmanager.xml");
    }
}
