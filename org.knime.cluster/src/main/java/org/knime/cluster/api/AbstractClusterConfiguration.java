/*
 * Holds the settings shared by every cluster integration, such as the connection type, SSH access,
 * KNIME executable, arguments, scripts, VM arguments and an optional pluggable workspace
 * configuration. Subclasses supply only the integration name and the cluster handler. load reads
 * every setting back from a config tree, and save first validates and then writes the same keys.
 * The SSH subtree is read and written only when the connection type is not LOCAL. A workspace
 * configuration is stored together with its integration name, so that load can look up the
 * matching factory in WorkspaceFactoryRepository and rebuild the right type before loading its
 * subtree.
 */
package org.knime.cluster.api;

import javax.swing.JPanel;

import org.knime.cluster.ClusterConfiguration3;
import org.knime.cluster.WorkspaceFactoryRepository;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.Config;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * Since it is probably impossible to generalized the cluster configuration (if even needed?), this abstract class
 * should make the implementation upon this API easier by taking care of common configuration tasks.
 *
 */
public abstract class AbstractClusterConfiguration implements ClusterConfiguration3 {

    /**
     * These key strings are the names under which load and save store the settings, so renaming
     * one makes existing stored configs unreadable.
     */
    private static final String CFG_NAME = "name";

    private static final String CFG_CONNECTION_TYPE = "connectionType";

    private static final String CFG_SSH_CONNECTION = "sshConnection";

    private static final String CFG_WORKFLOW_DIRECTORY_PATH = "workflowDirectoryPath";

    private static final String CFG_KNIME_EXECUTABLE_PATH = "knimeExecutablePath";

    private static final String CFG_KNIME_ARGUMENTS = "knimeArguments";

    private static final String CFG_PRE_SCRIPT = "preScript";

    private static final String CFG_POST_SCRIPT = "postScript";

    private static final String CFG_WORKSPACE_CONFIGURATION = "workspaceConfiguration";

    /**
     * load checks whether this key is present to decide if a workspace configuration must be
     * rebuilt.
     */
    private static final String CFG_WORKSPACE_CONFIGURATION_ID = "workspaceConfigurationId";

    private static final String CFG_VMARGS_CONFIGURATION = "vmargs";

    private String m_name = "";

    /**
     * With the default of LOCAL, neither validation nor save touches the SSH configuration.
     */
    private ConnectionType m_connectionType = ConnectionType.LOCAL;

    /**
     * Starts as a fresh instance, so getSshConfiguration returns an object before any load or set
     * call; load replaces it only for non-LOCAL types.
     */
    private SshConfiguration m_sshConfiguration = new SshConfiguration();

    private String m_workflowDirectoryPath = "";

    private String m_knimeExecutablePath = "";

    private String m_knimeArguments = "";

    private String m_preScript = "";

    private String m_postScript = "";

    /**
     * Null means no workspace integration, and in that case checkIfSettingsAreValid requires a
     * workflow directory path instead.
     */
    private WorkspaceConfiguration m_workspaceConfiguration = null;

    private String m_vmargs = "";

    @Override
    public abstract String getIntegrationName();

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void setName(final String name) {
        m_name = name;
    }

    @Override
    public ConnectionType getConnectionType() {
        return m_connectionType;
    }

    @Override
    public void setConnectionType(final ConnectionType connectionType) {
        m_connectionType = connectionType;
    }

    @Override
    public SshConfiguration getSshConfiguration() {
        return m_sshConfiguration;
    }

    @Override
    public void setSshConfiguration(final SshConfiguration sshConfiguration) {
        m_sshConfiguration = sshConfiguration;
    }

    @Override
    public String getWorkflowDirectoryPath() {
        return m_workflowDirectoryPath;
    }

    @Override
    public void setWorkflowDirectoryPath(final String workflowDirectoryPath) {
        m_workflowDirectoryPath = workflowDirectoryPath;
    }

    @Override
    public String getKnimeExecutablePath() {
        return m_knimeExecutablePath;
    }

    @Override
    public void setKnimeExecutablePath(final String knimeExecutablePath) {
        m_knimeExecutablePath = knimeExecutablePath;
    }

    @Override
    public String getKnimeArguments() {
        return m_knimeArguments;
    }

    @Override
    public void setKnimeArguments(final String knimeArguments) {
        m_knimeArguments = knimeArguments;
    }

    @Override
    public String getPreScript() {
        return m_preScript;
    }

    @Override
    public void setPreScript(final String preScript) {
        m_preScript = preScript;
    }

    @Override
    public String getPostScript() {
        return m_postScript;
    }

    @Override
    public void setPostScript(final String postScript) {
        m_postScript = postScript;
    }

    @Override
    public void load(final ConfigRO config) throws InvalidSettingsException {
        m_name = config.getString(CFG_NAME);
        // The stored string must be an exact enum constant name, because valueOf throws
        // IllegalArgumentException for anything else rather than an InvalidSettingsException.
        m_connectionType = ConnectionType.valueOf(config.getString(CFG_CONNECTION_TYPE));
        // For LOCAL the current SSH configuration is left as it is rather than reset, which
        // mirrors save not writing the subtree in that case.
        if (m_connectionType != ConnectionType.LOCAL) {
            m_sshConfiguration = new SshConfiguration();
            m_sshConfiguration.load(config.getConfig(CFG_SSH_CONNECTION));
        }
        m_workflowDirectoryPath = config.getString(CFG_WORKFLOW_DIRECTORY_PATH);
        m_knimeExecutablePath = config.getString(CFG_KNIME_EXECUTABLE_PATH);
        m_knimeArguments = config.getString(CFG_KNIME_ARGUMENTS);
        m_preScript = config.getString(CFG_PRE_SCRIPT);
        m_postScript = config.getString(CFG_POST_SCRIPT);

        // The id written by save is the integration name of the workspace configuration, and it is
        // used here as the lookup key for factoryOf.
        if (config.containsKey(CFG_WORKSPACE_CONFIGURATION_ID)) {
            final String workspaceId = config.getString(CFG_WORKSPACE_CONFIGURATION_ID);
            final WorkspaceFactory workspaceFactory = WorkspaceFactoryRepository.factoryOf(workspaceId);
            // An id with no registered factory stops the whole load, so the failure is not left
            // for a later null dereference to reveal.
            if (workspaceFactory == null) {
                throw new InvalidSettingsException("The workspace integration " + workspaceId + " could not be found.");
            }
            // A new instance comes from the factory, so the loaded workspace settings never share
            // state with an earlier configuration.
            m_workspaceConfiguration = workspaceFactory.createWorkspaceConfiguration();
            m_workspaceConfiguration.load(config.getConfig(CFG_WORKSPACE_CONFIGURATION));
        } else {
            // Clearing the field means that reloading a config without a workspace drops any
            // workspace configuration kept from before.
            m_workspaceConfiguration = null;
        }

        // The other keys are read without a default and so are required. A config lacking this key
        // instead loads with empty VM arguments.
        m_vmargs = config.getString(CFG_VMARGS_CONFIGURATION, "");
    }

    @Override
    public void save(final ConfigWO config) throws InvalidSettingsException {
        // Validating first means that invalid settings throw before any key is added to the target
        // config.
        checkIfSettingsAreValid();
        config.addString(CFG_NAME, m_name);
        config.addString(CFG_CONNECTION_TYPE, m_connectionType.name());
        if (m_connectionType != ConnectionType.LOCAL) {
            final Config sshConfig = config.addConfig(CFG_SSH_CONNECTION);
            m_sshConfiguration.save(sshConfig);
        }
        config.addString(CFG_WORKFLOW_DIRECTORY_PATH, m_workflowDirectoryPath);
        config.addString(CFG_KNIME_EXECUTABLE_PATH, m_knimeExecutablePath);
        config.addString(CFG_KNIME_ARGUMENTS, m_knimeArguments);
        config.addString(CFG_PRE_SCRIPT, m_preScript);
        config.addString(CFG_POST_SCRIPT, m_postScript);
        // The id is written before the subtree so that load can create the right configuration
        // type before it reads that subtree.
        if (m_workspaceConfiguration != null) {
            config.addString(CFG_WORKSPACE_CONFIGURATION_ID, m_workspaceConfiguration.getIntegrationName());
            final Config workspaceConfig = config.addConfig(CFG_WORKSPACE_CONFIGURATION);
            m_workspaceConfiguration.save(workspaceConfig);
        }
        config.addString(CFG_VMARGS_CONFIGURATION, m_vmargs);
    }

    /**
     * Collects every problem and throws a single exception. For example, a blank name plus a blank
     * executable gives "No valid configuration name set\nNo valid KNIME executable set". The
     * problems of the nested SSH check are listed with them.
     */
    @Override
    public final void checkIfSettingsAreValid() throws InvalidSettingsException {
        String message = "";
        // Because of the trim, a name made only of whitespace counts as missing.
        if ((m_name == null) || m_name.trim().isEmpty()) {
            message += "\nNo valid configuration name set";
        }
        if (m_connectionType != ConnectionType.LOCAL) {
            if (m_sshConfiguration == null) {
                message += "\nNo ssh configuration available";
            } else {
                try {
                    // The SSH check's message is appended rather than rethrown, so all problems
                    // are reported in one exception.
                    m_sshConfiguration.checkIfSettingsAreValid();
                } catch (InvalidSettingsException e) {
                    message += "\n" + e.getMessage();
                }
            }
        }
        if ((m_knimeExecutablePath == null) || m_knimeExecutablePath.trim().isEmpty()) {
            message += "\nNo valid KNIME executable set";
        }
        // The directory path is required only when no workspace configuration is set.
        if ((m_workspaceConfiguration == null) && ((m_workflowDirectoryPath == null) || m_workflowDirectoryPath.trim().isEmpty())) {
            message += "\nNo valid temporary directory set";
        }
        // Trimming removes the leading "\n" that each appended message carries, and it leaves an
        // empty string when nothing was added.
        message = message.trim();
        if (!message.isEmpty()) {
            throw new InvalidSettingsException(message);
        }
    }

    @Override
    public JPanel createConfigurationPanel() {
        // no additional panel by default
        return null;
    }

    @Override
    public ClusterJobSubSettings createExecutorNodeSettings() {
        // no executor node settings by default
        return null;
    }

    @Override
    public abstract ClusterHandler createClusterHandler();

    /**
     * Delegates to the workspace configuration and returns null when none is set.
     */
    @Override
    public WorkspaceHandler getWorkspaceHandler() {
        if (m_workspaceConfiguration != null) {
            return m_workspaceConfiguration.getWorkspaceHandler();
        }
        return null;
    }

    @Override
    public void setWorkspaceConfiguration(final WorkspaceConfiguration workspaceConfiguration) {
        m_workspaceConfiguration = workspaceConfiguration;
    }

    @Override
    public WorkspaceConfiguration getWorkspaceConfiguration() {
        return m_workspaceConfiguration;
    }

    @Override
    public void setVMArguments(final String vmargs) {
        m_vmargs = vmargs;
    }

    @Override
    public String getVMArguments() {
        return m_vmargs;
    }
}
