package org.knime.cluster.api;

/**
 * Creates a new workspace configuration instance.
 *
 */
public interface WorkspaceFactory {

    /**
     * Creates a new instance of the workspace configuration of a certain type.
     *
     * @return the new workspace configuration
     */
    WorkspaceConfiguration createWorkspaceConfiguration();

}
