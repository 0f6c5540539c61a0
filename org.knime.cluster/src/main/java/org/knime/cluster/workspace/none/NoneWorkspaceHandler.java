package org.knime.cluster.workspace.none;

import java.io.IOException;

import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.Workspace;
import org.knime.cluster.api.WorkspaceHandler;

/**
 * The handler for a none workspace. This just uses the configured workspace
 * directory as is and releases nothing.
 *
 */
public class NoneWorkspaceHandler implements WorkspaceHandler {

    NoneWorkspaceConfiguration config = null;

    NoneWorkspaceHandler(NoneWorkspaceConfiguration config) {
        this.config = config;
    }

    @Override
    public Workspace allocate(CommandExecutor executor) throws IOException {
        // The configured name is used for both constructor arguments. The executor is not used,
        // and nothing is created.
        return new NoneWorkspace(config.getWorkspaceName(),
                                 config.getWorkspaceName());
    }

    /**
     * Allocation created nothing, so release has nothing to undo.
     */
    @Override
    public void release(CommandExecutor executor, Workspace workspace) throws IOException {
    }

}
