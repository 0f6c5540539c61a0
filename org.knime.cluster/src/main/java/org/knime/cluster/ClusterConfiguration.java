/*
 * Extends the read-only cluster configuration view with a setter for each editable value, loading
 * from a KNIME config, validation, and creation of an integration-specific editing panel.
 * ClusterConfigurationPanel fills its fields from the getters, writes edits back through the
 * setters and then calls checkIfSettingsAreValid.
 */
package org.knime.cluster;

import javax.swing.JPanel;

import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * Interface for Cluster Configurations. This interface contains the methods to modify the configuration.
 */
public interface ClusterConfiguration extends ClusterConfigurationRO {
    @Override
    String getIntegrationName();

    @Override
    String getName();

    void setName(String name);

    @Override
    ConnectionType getConnectionType();

    void setConnectionType(ConnectionType connectionType);

    @Override
    SshConfiguration getSshConfiguration();

    void setSshConfiguration(SshConfiguration value);

    @Override
    String getWorkflowDirectoryPath();

    void setWorkflowDirectoryPath(String workflowDirectoryPath);

    @Override
    String getKnimeExecutablePath();

    void setKnimeExecutablePath(String value);

    @Override
    String getKnimeArguments();

    void setKnimeArguments(String knimeArguments);

    @Override
    String getPreScript();

    void setPreScript(String preScript);

    @Override
    String getPostScript();

    void setPostScript(String postScript);

    /**
     * Reads the same kind of config object that save writes, and may reject it with
     * InvalidSettingsException.
     */
    void load(ConfigRO config) throws InvalidSettingsException;

    @Override
    void save(ConfigWO config) throws InvalidSettingsException;

    /**
     * ClusterConfigurationPanel.save calls this only after every setter, including
     * setSshConfiguration, has run, so the check sees the complete edited state, and its exception
     * leaves save.
     */
    void checkIfSettingsAreValid() throws InvalidSettingsException;

    @Override
    ClusterHandler createClusterHandler();

    /**
     * Create a panel to change this configuration.
     *
     * @return the panel or <code>null</code> if no additional changing is possible for this configuration.
     */
    JPanel createConfigurationPanel();

    @Override
    ClusterJobSubSettings createExecutorNodeSettings();
}
