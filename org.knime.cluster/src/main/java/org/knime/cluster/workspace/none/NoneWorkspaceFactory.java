/*
 * Creates "None" workspace configurations; every call to the factory method returns a new instance
 * rather than reusing one.
 */
package org.knime.cluster.workspace.none;

import org.knime.cluster.api.WorkspaceConfiguration;
import org.knime.cluster.api.WorkspaceFactory;

/**
 * A factory for a none workspace.
 *
 */
public class NoneWorkspaceFactory implements WorkspaceFactory {

    @Override
    public WorkspaceConfiguration createWorkspaceConfiguration() {
        return new NoneWorkspaceConfiguration();
    }

}
