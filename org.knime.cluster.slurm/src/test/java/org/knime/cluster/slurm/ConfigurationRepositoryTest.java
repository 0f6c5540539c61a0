/*
 * Checks what the started platform registers and how cluster configurations survive the
 * repository's storage in preferences. One test checks the bundle, the exact integration and
 * workspace names, and that each job status's icon path is an existing file. Another installs an
 * SSH and a Slurm configuration, reads a new copy back, and compares each one by its saved XML,
 * which covers every field at once. The last writes hand-built settings XML directly into the
 * preference store and expects only the entry whose integration and workspace integration are both
 * registered to load.
 */
package org.knime.cluster.slurm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.knime.cluster.Activator;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.ClusterFactoryRepository;
import org.knime.cluster.WorkspaceFactoryRepository;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.cluster.util.JobStatus;
import org.knime.cluster.workspace.none.NoneWorkspaceConfiguration;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.config.Config;
import org.knime.core.util.KnimeEncryption;

import host.HostPlatform;

/** The plug-ins on the started platform, and the configurations stored in their preferences. */
class ConfigurationRepositoryTest {

    @BeforeAll
    static void startPlatform() throws Exception {
        HostPlatform.start(new File("target/workspace"));
    }

    @Test
    void platformStartRegistersIntegrationsAndIcons() {
        assertNotNull(Platform.getBundle("org.knime.cluster"));
        // The lists must match exactly, order included.
        assertEquals(List.of("SSH Executor", "Slurm Executor"), ClusterFactoryRepository.getClusterFactoryNames());
        assertEquals(List.of("None"), WorkspaceFactoryRepository.getWorkspaceFactoryNames());
        for (JobStatus status : JobStatus.values()) {
            // new File resolves the icon path against the working directory; the status name is
            // the failure message.
            assertTrue(new File(status.getIconPath()).isFile(), status.name());
        }
    }

    @Test
    void storedConfigurationsComeBackWithEveryField() throws Exception {
        final ClusterConfiguration ssh = ClusterFactoryRepository.factoryOf("SSH Executor").createClusterConfiguration();
        ssh.setName("ssh");
        ssh.setConnectionType(ConnectionType.SSH);
        final SshConfiguration sshConfig = new SshConfiguration();
        sshConfig.setUser("user");
        sshConfig.setHost("host");
        sshConfig.setUseKeyFile(true);
        sshConfig.setKeyFile("/keys/id_rsa");
        sshConfig.setUsePassword(true);
        // The configuration holds only the encrypted password; the test later decrypts the loaded
        // one.
        sshConfig.setEncryptedPassword(KnimeEncryption.encrypt("secret".toCharArray()));
        ssh.setSshConfiguration(sshConfig);
        ssh.setWorkflowDirectoryPath("/work/dir");
        ssh.setKnimeExecutablePath("/opt/knime/knime");
        ssh.setKnimeArguments("-consoleLog");
        ssh.setPreScript("echo pre");
        ssh.setPostScript("echo post");
        final SlurmExecutorConfiguration slurm =
            (SlurmExecutorConfiguration)ClusterFactoryRepository.factoryOf("Slurm Executor").createClusterConfiguration();
        slurm.setName("slurm");
        slurm.setKnimeExecutablePath("/opt/knime/knime");
        final NoneWorkspaceConfiguration workspace = new NoneWorkspaceConfiguration();
        workspace.setWorkspaceName("/scratch");
        workspace.setCopyKnimeToWorkspace(true);
        slurm.setWorkspaceConfiguration(workspace);
        slurm.setVMArguments("-Xmx1g");
        slurm.setJobNamePrefix("prefix");
        slurm.setClusterPartition("debug");
        slurm.setClusterNode("node1");
        slurm.setSbatchParameter("--mem=100");

        final ClusterConfigurationRepository repository = ClusterConfigurationRepository.getRepositoryCopy();
        // Empties the copy so the stored repository holds just these two configurations.
        repository.getConfigurationNames().forEach(repository::remove);
        repository.add(ssh);
        repository.add(slurm);
        ClusterConfigurationRepository.setRepository(repository);

        final ClusterConfigurationRepository copy = ClusterConfigurationRepository.getRepositoryCopy();
        // Names come back as "slurm", "ssh", not in the order they were added.
        assertEquals(List.of("slurm", "ssh"), copy.getConfigurationNames());
        // Comparing the XML written by save checks every field without one assertion per getter.
        assertEquals(xml(ssh), xml(copy.getConfigurationCopy("ssh")));
        assertEquals(xml(slurm), xml(copy.getConfigurationCopy("slurm")));
        // Reads through getConfiguration rather than a copy; the stored encrypted password must
        // still decrypt to the same text.
        assertEquals("secret",
            KnimeEncryption.decrypt(copy.getConfiguration("ssh").getSshConfiguration().getEncryptedPassword()));
    }

    /** Entries whose integration or workspace integration is not registered are dropped; the others load. */
    @Test
    void configurationOfUnregisteredIntegrationIsDropped() throws Exception {
        final ClusterConfiguration kept = ClusterFactoryRepository.factoryOf("SSH Executor").createClusterConfiguration();
        kept.setName("kept");
        kept.setKnimeExecutablePath("/opt/knime/knime");
        kept.setWorkflowDirectoryPath("/tmp");
        // Builds the layout the repository reads: a "Names" array, a "<name>Integration" string
        // per name, and a sub-config per name.
        final NodeSettings settings = new NodeSettings("ClusterConfigurationRepository");
        settings.addStringArray("Names", "gone", "kept", "noWorkspace");
        settings.addString("goneIntegration", "Unregistered Executor");
        // "gone" holds kept's valid values, so only its unregistered integration can be why it is
        // dropped.
        kept.save(settings.addConfig("gone"));
        settings.addString("noWorkspaceIntegration", "SSH Executor");
        final Config noWorkspace = settings.addConfig("noWorkspace");
        kept.save(noWorkspace);
        // Written after save, setting this entry's name and a workspace id that no factory is
        // registered under, with an empty workspace config below.
        noWorkspace.addString("name", "noWorkspace");
        noWorkspace.addString("workspaceConfigurationId", "Unregistered Workspace");
        noWorkspace.addConfig("workspaceConfiguration");
        settings.addString("keptIntegration", "SSH Executor");
        kept.save(settings.addConfig("kept"));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        settings.saveToXML(out);
        // Bypasses setRepository; the assertion below shows that getRepositoryCopy reads this
        // preference value as stored.
        Activator.getDefault().getPreferenceStore().setValue("SettingsXML", out.toString("UTF-8"));

        assertEquals(List.of("kept"), ClusterConfigurationRepository.getRepositoryCopy().getConfigurationNames());
    }

    /**
     * Saves the configuration into fresh NodeSettings and returns its XML text, so two
     * configurations compare equal only if every saved value matches.
     */
    private static String xml(final ClusterConfiguration configuration) throws Exception {
        final NodeSettings settings = new NodeSettings("configuration");
        configuration.save(settings);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        settings.saveToXML(out);
        return out.toString("UTF-8");
    }
}
