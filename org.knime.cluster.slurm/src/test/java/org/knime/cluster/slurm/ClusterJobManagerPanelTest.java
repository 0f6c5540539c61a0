/*
 * Exercises the cluster job manager's settings panel for a node with two table inputs, the second
 * of which has a "group" column. One test stores a single Slurm configuration in the global
 * repository and sets every split, retry and sbatch control. It saves into NodeSettings and loads
 * those settings into a fresh panel to see each value again. The other test empties the repository
 * and expects saving to be refused. Both build panels through newPanel, which loads settings
 * before giving the panel the input specs.
 */
package org.knime.cluster.slurm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.knime.cluster.slurm.SwingTree.all;
import static org.knime.cluster.slurm.SwingTree.field;
import static org.knime.cluster.slurm.SwingTree.titled;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.ClusterFactoryRepository;
import org.knime.cluster.jobmanager.ClusterJobManagerFactory;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.NodeContainer.NodeContainerSettings.SplitType;
import org.knime.core.node.workflow.NodeExecutionJobManagerPanel;

import host.HostPlatform;

/** The job manager's settings panel of a node with two table inputs. */
class ClusterJobManagerPanelTest {

    /**
     * Port 0 has only column "a"; port 1 has "x" and "group", so "group" exists only when port 1
     * is the one split.
     */
    private static final PortObjectSpec[] SPECS = {new DataTableSpec(column("a")),
        new DataTableSpec(column("x"), column("group"))};

    /**
     * Titles of the checkboxes the first test turns on and expects to find selected after
     * reloading.
     */
    private static final String[] CHECKS = {"Split input table and execute node on chunks", "split by group:",
        "append index to result row IDs", "Fail if one job fails"};

    @BeforeAll
    static void startPlatform() throws Exception {
        HostPlatform.start(new File("target/workspace"));
    }

    @Test
    void savesSplitRetryAndSbatchSettingsAndLoadsThemBack() throws Exception {
        final ClusterConfiguration slurm =
            ClusterFactoryRepository.factoryOf("Slurm Executor").createClusterConfiguration();
        slurm.setName("slurm");
        slurm.setKnimeExecutablePath("/opt/knime/knime");
        slurm.setWorkflowDirectoryPath("/tmp");
        // store removes every other configuration first, so "slurm" is the one the reloaded
        // Configuration combo must show.
        store(slurm);
        final NodeExecutionJobManagerPanel panel = newPanel(new NodeSettings("empty"));
        for (final String check : CHECKS) {
            ((AbstractButton)titled(panel, check)).setSelected(true);
        }
        // Index 1 selects the second input, the only one with a "group" column for the next line.
        field(panel, "Split data table on input port with index:", JComboBox.class).setSelectedItem(1);
        field(panel, "split by group:", JComboBox.class).setSelectedItem("group");
        field(panel, "fixed number of jobs:", JSpinner.class).setValue(3);
        field(panel, "fixed size of input table per job:", JSpinner.class).setValue(7);
        field(panel, "Number of retries of failed jobs:", JSpinner.class).setValue(2);
        // The first JTable on the panel holds the sbatch parameters; cell (0, 0) gets the one
        // parameter.
        all(panel, JTable.class).get(0).setValueAt("--mem=100", 0, 0);
        final NodeSettings settings = new NodeSettings("jobmanager");
        panel.saveSettings(settings);

        final NodeExecutionJobManagerPanel again = newPanel(settings);
        assertEquals("slurm", field(again, "Configuration", JComboBox.class).getSelectedItem());
        for (final String check : CHECKS) {
            assertTrue(((AbstractButton)titled(again, check)).isSelected(), check);
        }
        assertEquals(1, field(again, "Split data table on input port with index:", JComboBox.class).getSelectedItem());
        assertEquals("group", field(again, "split by group:", JComboBox.class).getSelectedItem());
        assertEquals(3, field(again, "fixed number of jobs:", JSpinner.class).getValue());
        assertEquals(7, field(again, "fixed size of input table per job:", JSpinner.class).getValue());
        assertEquals(2, field(again, "Number of retries of failed jobs:", JSpinner.class).getValue());
        final JTable parameters = all(again, JTable.class).get(0);
        assertEquals("--mem=100", parameters.getValueAt(0, 0));
        // After reloading, the table has two rows, with the stored parameter in the first.
        assertEquals(2, parameters.getRowCount());
    }

    @Test
    void refusesToSaveWithoutConfiguration() throws Exception {
        // Called without arguments, store leaves the repository with no configuration.
        store();
        final NodeExecutionJobManagerPanel panel = newPanel(new NodeSettings("empty"));
        final InvalidSettingsException e =
            assertThrows(InvalidSettingsException.class, () -> panel.saveSettings(new NodeSettings("jobmanager")));
        // Only the start is compared, since the message goes on after this sentence.
        assertTrue(e.getMessage().startsWith("No configuration available."), e.getMessage());
    }

    /**
     * The instance's panel for SplitType.USER gets its settings first and the input specs second;
     * an empty NodeSettings gives a fresh panel.
     */
    private static NodeExecutionJobManagerPanel newPanel(final NodeSettings settings) {
        final NodeExecutionJobManagerPanel panel =
            new ClusterJobManagerFactory().getInstance().getSettingsPanelComponent(SplitType.USER);
        panel.loadSettings(settings);
        panel.updateInputSpecs(SPECS);
        return panel;
    }

    /**
     * The repository is global and outlives each test, so every test states its full contents:
     * take a copy, remove every name, add the given configurations, and install the copy with
     * setRepository.
     */
    private static void store(final ClusterConfiguration... configurations) throws InvalidSettingsException {
        final ClusterConfigurationRepository repository = ClusterConfigurationRepository.getRepositoryCopy();
        repository.getConfigurationNames().forEach(repository::remove);
        for (final ClusterConfiguration configuration : configurations) {
            repository.add(configuration);
        }
        ClusterConfigurationRepository.setRepository(repository);
    }

    private static DataColumnSpec column(final String name) {
        return new DataColumnSpec(name, StringCell.class);
    }
}
