package org.knime.cluster;

import org.knime.cluster.api.WorkspaceConfiguration;

/**
 * Interface describing a cluster configuration that supports different workspace managers.
 */
public interface ClusterConfiguration2 extends ClusterConfiguration, ClusterConfigurationRO2 {
    /**
     * Sets a new {@link WorkspaceConfiguration} to use.
     *
     * @param value the workspace configuration, may be <code>null</code>
     */
    void setWorkspaceConfiguration(WorkspaceConfiguration value);
}
