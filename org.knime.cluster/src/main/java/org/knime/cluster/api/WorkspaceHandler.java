package org.knime.cluster.api;

import java.io.IOException;

/**
 * Handles how to allocate and release a workspace on a remote site.
 *
 */
public interface WorkspaceHandler {

    /**
     * Allocates a workspace.
     *
     * @param commandExecuter the executor to execute remote commands
     * @return the workspace
     * @throws IOException if something breaks
     */
    Workspace allocate(final CommandExecutor commandExecuter) throws IOException;

    /**
     * Releases the given workspace.
     *
     * @param commandExecuter the executor to execute remote commands
     * @param workspace the workspace to release
     * @throws IOException if something breaks
     */
    void release(final CommandExecutor commandExecuter, final Workspace workspace) throws IOException;

}
