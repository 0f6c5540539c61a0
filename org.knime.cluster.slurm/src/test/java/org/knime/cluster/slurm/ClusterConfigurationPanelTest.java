/*
 * Drives the Swing editor for a Slurm Executor configuration, finding each component by its label
 * or title through the SwingTree helpers. One test fills every text field and checkbox, saves, and
 * checks each value through the configuration's getters. It then builds a second panel on the same
 * configuration to check that every value is shown again. The other test shows that save refuses
 * an empty name with InvalidSettingsException but still writes the other fields into the
 * configuration. The platform is started once, before any test.
 */
package org.knime.cluster.slurm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.knime.cluster.slurm.SwingTree.field;
import static org.knime.cluster.slurm.SwingTree.titled;

import java.io.File;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.cluster.ClusterConfigurationPanel;
import org.knime.cluster.ClusterFactoryRepository;
import org.knime.cluster.util.ConnectionType;
import org.knime.cluster.workspace.none.NoneWorkspaceConfiguration;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.util.KnimeEncryption;

import host.HostPlatform;

/** The configuration editor on a Slurm Executor configuration. */
class ClusterConfigurationPanelTest {

    /** Label and value of every text field. */
    private static final Map<String, String> TEXTS = Map.ofEntries(Map.entry("Configuration Name", "slurm"),
        Map.entry("SSH Username", "user"), Map.entry("SSH Host", "host"),
        Map.entry("SSH Key file location", "/keys/id_rsa"), Map.entry("SSH Password", "secret"),
        Map.entry("KNIME Executable", "/opt/knime/knime"), Map.entry("KNIME Arguments", "-consoleLog"),
        Map.entry("Java VM Arguments", "-Xmx1g"), Map.entry("Pre-Script", "echo pre"),
        Map.entry("Post-Script", "echo post"), Map.entry("Workspace Directory:", "/scratch"),
        Map.entry("Slurm job name prefix", "prefix"), Map.entry("Partition on slurm cluster", "debug"),
        Map.entry("Node on slurm cluster", "node1"), Map.entry("Additional sbatch parameter", "--mem=100"));

    /**
     * Titles of the checkboxes; the first test sets each of them and expects each to come back
     * selected.
     */
    private static final String[] CHECKS = {"Use key file", "Use password", "Copy KNIME to workspace"};

    @BeforeAll
    static void startPlatform() throws Exception {
        // Uses target/workspace as the platform's workspace.
        HostPlatform.start(new File("target/workspace"));
    }

    @Test
    void savesEveryFieldAndShowsItAgain() throws Exception {
        final SlurmExecutorConfiguration configuration = newConfiguration();
        final ClusterConfigurationPanel panel = new ClusterConfigurationPanel(configuration);
        field(panel, "Connection Type", JComboBox.class).setSelectedItem(ConnectionType.SSH);
        // SSH and the "None" workspace type decide the connection type and the workspace
        // configuration class asserted after saving; the cast to NoneWorkspaceConfiguration
        // depends on this choice.
        field(panel, "Type", JComboBox.class).setSelectedItem("None");
        // Every label in TEXTS must match a text component on the panel, or field cannot find it.
        TEXTS.forEach((label, value) -> field(panel, label, JTextComponent.class).setText(value));
        for (final String check : CHECKS) {
            ((AbstractButton)titled(panel, check)).setSelected(true);
        }
        panel.save();

        assertEquals("slurm", configuration.getName());
        assertEquals(ConnectionType.SSH, configuration.getConnectionType());
        final var ssh = configuration.getSshConfiguration();
        // All SSH fields are joined into one string so a single failure message shows every one of
        // them.
        assertEquals("user@host /keys/id_rsa true true", ssh.getUser() + "@" + ssh.getHost() + " "
            + ssh.getKeyFile() + " " + ssh.useKeyFile() + " " + ssh.usePassword());
        // Only the encrypted form is stored; decrypting it must give back the typed password.
        assertEquals("secret", KnimeEncryption.decrypt(ssh.getEncryptedPassword()));
        // Joined with single spaces in getter order, so any change in order or value breaks the
        // comparison.
        assertEquals("/opt/knime/knime -consoleLog -Xmx1g echo pre echo post",
            String.join(" ", configuration.getKnimeExecutablePath(), configuration.getKnimeArguments(),
                configuration.getVMArguments(), configuration.getPreScript(), configuration.getPostScript()));
        final var workspace = (NoneWorkspaceConfiguration)configuration.getWorkspaceConfiguration();
        assertEquals("/scratch", workspace.getWorkspaceName());
        assertTrue(workspace.getCopyKnimeToWorkspace());
        assertEquals("prefix debug node1 --mem=100", String.join(" ", configuration.getJobNamePrefix(),
            configuration.getClusterPartition(), configuration.getClusterNode(), configuration.getSbatchParameter()));

        // A second panel on the saved configuration tests the load direction: each field must show
        // what was saved.
        final ClusterConfigurationPanel again = new ClusterConfigurationPanel(configuration);
        assertEquals(ConnectionType.SSH, field(again, "Connection Type", JComboBox.class).getSelectedItem());
        assertEquals("None", field(again, "Type", JComboBox.class).getSelectedItem());
        // The label is the failure message, naming the field that differs.
        TEXTS.forEach((label, value) ->
            assertEquals(value, field(again, label, JTextComponent.class).getText(), label));
        for (final String check : CHECKS) {
            assertTrue(((AbstractButton)titled(again, check)).isSelected(), check);
        }
    }

    @Test
    void emptyNameIsRefusedButTheValuesAreSet() {
        final SlurmExecutorConfiguration configuration = newConfiguration();
        final ClusterConfigurationPanel panel = new ClusterConfigurationPanel(configuration);
        field(panel, "KNIME Executable", JTextComponent.class).setText("/opt/knime/knime");
        field(panel, "Partition on slurm cluster", JTextComponent.class).setText("debug");
        // The assertions below show that save writes the fields into the configuration before it
        // rejects the empty name.
        final InvalidSettingsException e = assertThrows(InvalidSettingsException.class, panel::save);
        assertEquals("No valid configuration name set", e.getMessage());
        assertEquals("", configuration.getName());
        assertEquals("/opt/knime/knime", configuration.getKnimeExecutablePath());
        assertEquals("debug", configuration.getClusterPartition());
    }

    /**
     * The cast holds only as long as the factory registered as "Slurm Executor" creates a
     * SlurmExecutorConfiguration.
     */
    private static SlurmExecutorConfiguration newConfiguration() {
        return (SlurmExecutorConfiguration)ClusterFactoryRepository.factoryOf("Slurm Executor")
            .createClusterConfiguration();
    }
}
