package org.knime.cluster;

import org.knime.cluster.api.WorkspaceConfiguration;
import org.knime.cluster.api.WorkspaceHandler;

/**
 * Interface describing the read-only part of a cluster configuration containing a {@link WorkspaceHandler}.
 */
public interface ClusterConfigurationRO2 extends ClusterConfigurationRO {
    /**
     * @return a workspace handler instance if the configuration defined a workspace manager, <code>null</code> otherwise.
     */
    WorkspaceHandler getWorkspaceHandler();

    /**
     * @return a workspace configuration instance if the configuration defined a workspace manager, <code>null</code> otherwise.
     */
    WorkspaceConfiguration getWorkspaceConfiguration();
}
