/*
 * Configuration for the "None" workspace integration, which passes itself to the handler and the
 * panel it creates.
 */
package org.knime.cluster.workspace.none;

import javax.swing.JPanel;

import org.knime.cluster.api.AbstractWorkspaceConfiguration;
import org.knime.cluster.api.WorkspaceHandler;

/**
 * The configuration for a none workspace, which does nothing.
 *
 */
public class NoneWorkspaceConfiguration extends AbstractWorkspaceConfiguration {

    @Override
    public String getIntegrationName() {
        return "None";
    }

    @Override
    public WorkspaceHandler getWorkspaceHandler() {
        // Each call builds a new handler that reads the workspace name from this object only when
        // allocating, so later panel edits still apply.
        return new NoneWorkspaceHandler(this);
    }

    @Override
    public JPanel createConfigurationPanel() {
        return new NoneWorkspaceConfigurationPanel(this);
    }

}
