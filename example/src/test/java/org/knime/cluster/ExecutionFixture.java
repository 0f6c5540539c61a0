package org.knime.cluster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Assumptions;
import org.knime.cluster.api.AbstractClusterConfiguration;
import org.knime.cluster.jobmanager.ClusterJobManagerFactory;
import org.knime.cluster.jobmanager.ClusterJobSettings;
import org.knime.cluster.jobmanager.ClusterJobSplitSettings;
import org.knime.cluster.nodes.failedrowssplitter.FailedRowsSplitterNodeFactory;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;

import host.HostPlatform;

/**
 * The host's side of an execution through the Cluster Executor, as the end-to-end tests use it: the platform, stored
 * configurations, input tables, job manager settings and a Failed Rows Splitter run through them.
 */
final class ExecutionFixture {

    /** The stand-in installation's launcher, laid out by the example build. */
    static final String KNIME = new File("target/knime/knime").getAbsolutePath();

    /** An input value that makes {@link #failOnMarker} fail the job whose input holds it. */
    static final String MARKER = "FAILME";

    /** The name every test stores its configuration under. */
    static final String CONFIG = "e2e";

    private static final Path SSH_DIR = Path.of(System.getProperty("cluster.ssh.dir", "/tmp/cluster-ssh"));

    private ExecutionFixture() {
    }

    static void startPlatform() throws Exception {
        HostPlatform.start(new File("target/workspace"));
    }

    /** @return the configuration named {@link #CONFIG}: LOCAL, the stand-in launcher, job folders in dir */
    static <C extends AbstractClusterConfiguration> C configure(final C config, final Path dir, final String pre) {
        config.setName(CONFIG);
        config.setConnectionType(ConnectionType.LOCAL);
        config.setKnimeExecutablePath(KNIME);
        config.setWorkflowDirectoryPath(dir.toString());
        config.setPreScript(pre);
        return config;
    }

    /** Switches the configuration to SSH as root@localhost with the key of .ci/sshd; skips the test without it. */
    static void overSsh(final AbstractClusterConfiguration config) {
        Assumptions.assumeTrue(Files.exists(SSH_DIR.resolve("id_rsa")), "no " + SSH_DIR + "/id_rsa: run .ci/sshd");
        final SshConfiguration ssh = new SshConfiguration();
        ssh.setUser("root");
        ssh.setHost("localhost");
        ssh.setUseKeyFile(true);
        ssh.setKeyFile(SSH_DIR.resolve("id_rsa").toString());
        config.setConnectionType(ConnectionType.SSH);
        config.setSshConfiguration(ssh);
    }

    /** Stores the configuration as the preference page does. */
    static void store(final ClusterConfiguration config) throws Exception {
        final ClusterConfigurationRepository repository = ClusterConfigurationRepository.getRepositoryCopy();
        repository.add(config);
        ClusterConfigurationRepository.setRepository(repository);
    }

    /** @return a table of one string column "value" holding the values, row keys Row0, Row1, ... */
    static BufferedDataTable table(final String... values) {
        final BufferedDataContainer container =
            new BufferedDataContainer(new DataTableSpec(new DataColumnSpec("value", StringCell.class)));
        for (int i = 0; i < values.length; i++) {
            container.addRowToTable(new DefaultRow("Row" + i, new StringCell(values[i])));
        }
        container.close();
        return container.getTable();
    }

    /** @return the values v0 .. v(n-1), or {@link #MARKER} at the marked index */
    static String[] values(final int n, final int marked) {
        return IntStream.range(0, n).mapToObj(i -> i == marked ? MARKER : "v" + i).toArray(String[]::new);
    }

    /** @return the row keys Row(from) .. Row(to - 1), each with the suffix */
    static List<String> keys(final int from, final int to, final String suffix) {
        return IntStream.range(from, to).mapToObj(i -> "Row" + i + suffix).toList();
    }

    /** @return a pre-script that, in a job whose input holds {@link #MARKER}, adds a line to counter and exits 1 */
    static String failOnMarker(final Path counter) {
        return "if find \"$(dirname \"$0\")/Temp Cluster Workflow\" -type f -exec cat {} + | tr -d '\\000' | grep -q "
            + MARKER + "; then echo attempt >> '" + counter + "'; exit 1; fi";
    }

    /** @return a pre-script that adds a line to counter, so the started jobs can be counted */
    static String count(final Path counter) {
        return "echo job >> '" + counter + "'";
    }

    /** @return a pre-script that adds a line to counter and then sleeps, to be cancelled */
    static String sleepAfterStart(final Path counter) {
        return count(counter) + "; sleep 120";
    }

    /** @return the lines of the file, none if it is missing */
    static List<String> lines(final Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    /** @return the names of the files in the folder */
    static List<String> files(final Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).toList();
        }
    }

    /** Waits (at most a minute) until the file holds n lines. */
    static void awaitLines(final Path file, final int n) throws Exception {
        for (int i = 0; i < 600 && lines(file).size() < n; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * @param splitType one of the split types of {@link ClusterJobSplitSettings}, 0 for no split
     * @param n the number of jobs or the rows per job; the group column is "value"
     * @return job manager settings on the configuration {@link #CONFIG}
     */
    static ClusterJobSettings settings(final int splitType, final int n) {
        final ClusterJobSettings settings = new ClusterJobSettings();
        settings.setClusterConfiguration(CONFIG);
        final ClusterJobSplitSettings split = settings.getSplitSettings();
        split.setSplitExecution(splitType != 0);
        split.setSplitType(splitType);
        split.setNumberOfChunks(n);
        split.setSizeOfChunks(n);
        split.setSplitColumn("value");
        return settings;
    }

    /** Starts a Failed Rows Splitter on the input, run by a Cluster Executor loaded with the settings. */
    static Run start(final ClusterJobSettings settings, final BufferedDataTable input) throws Exception {
        final NodeSettings saved = new NodeSettings("jobmanager");
        settings.save(saved);
        final NodeExecutionJobManager manager = new ClusterJobManagerFactory().getInstance();
        manager.load(saved);
        final WorkflowManager project = WorkflowManager.ROOT.createAndAddProject("e2e", new WorkflowCreationHelper());
        final NativeNodeContainer node = addSplitter(project, input);
        node.setJobManager(manager);
        final FutureTask<Boolean> done = new FutureTask<>(() -> project.executeAndWait(node.getID()));
        new Thread(done, "e2e execution").start();
        return new Run(project, node, manager, done);
    }

    private static NativeNodeContainer addSplitter(final WorkflowManager project, final BufferedDataTable input) {
        final NativeNodeContainer node = project.getNodeContainer(
            project.createAndAddNode(new FailedRowsSplitterNodeFactory()), NativeNodeContainer.class, true);
        node.setInData(1, input);
        return node;
    }

    /** Runs as {@link #start} and waits for the end. */
    static Run run(final ClusterJobSettings settings, final BufferedDataTable input) throws Exception {
        final Run run = start(settings, input);
        run.await();
        return run;
    }

    /** A started execution of a node through its job manager. */
    record Run(WorkflowManager project, NativeNodeContainer node, NodeExecutionJobManager manager,
        FutureTask<Boolean> done) {

        /** @return whether the node ended executed (waits at most 2 minutes) */
        boolean await() throws Exception {
            return done.get(2, TimeUnit.MINUTES);
        }

        void cancel() {
            project.cancelExecution(node.getID());
        }

        List<String> keys(final int port) {
            return keys(node, port);
        }

        /** @return the value of the node's FailedRows flow variable, null if it has none */
        String failedRows() {
            final FlowVariable v = node.getFlowObjectStack().getAvailableFlowVariables().get("FailedRows");
            return v == null ? null : v.getStringValue();
        }

        /** @return a Failed Rows Splitter run in-process on the input, connected to this node's flow variables */
        NativeNodeContainer splitInProcess(final BufferedDataTable input) throws Exception {
            final NativeNodeContainer splitter = addSplitter(project, input);
            project.addConnection(node.getID(), 0, splitter.getID(), 0);
            project.executeAndWait(splitter.getID());
            return splitter;
        }

        /** @return the row keys of the node's output table at the port, in order; null if it has none */
        static List<String> keys(final NativeNodeContainer node, final int port) {
            final BufferedDataTable table = (BufferedDataTable)node.getOutPort(port).getPortObject();
            return table == null ? null
                : StreamSupport.stream(table.spliterator(), false).map(r -> r.getKey().getString()).toList();
        }
    }
}
