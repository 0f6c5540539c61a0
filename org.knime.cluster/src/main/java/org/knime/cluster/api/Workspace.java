package org.knime.cluster.api;

/**
 * Represents a workspace basically consisting of an identifier and a path.
 *
 */
public interface Workspace {

    /**
     * Returns the identifier of this workspace.
     * @return the identifier
     */
    String getId();

    /**
     * Returns the complete path of this workspace.
     *
     * @return the path to the workspace
     */
    String getPath();

}
