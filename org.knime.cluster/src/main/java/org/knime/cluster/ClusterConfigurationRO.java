package org.knime.cluster;

import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigWO;

/**
 * Interface describing the read-only part of a cluster configuration.
 */
public interface ClusterConfigurationRO {
    /**
     * Returns the name of the integration, the configuration comes from.
     *
     * @return the name
     */
    String getIntegrationName();

    String getName();

    /**
     * The panel disables all SSH settings while this is ConnectionType.LOCAL.
     */
    ConnectionType getConnectionType();

    /**
     * Must not return null: the panel reads its fields without a check.
     */
    SshConfiguration getSshConfiguration();

    String getWorkflowDirectoryPath();

    String getKnimeExecutablePath();

    String getKnimeArguments();

    String getPreScript();

    String getPostScript();

    void save(ConfigWO config) throws InvalidSettingsException;

    ClusterHandler createClusterHandler();

    ClusterJobSubSettings createExecutorNodeSettings();
}
