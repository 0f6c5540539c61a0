/*
 * Supplies the two settings every workspace configuration shares, a flag to copy KNIME into the
 * workspace and the workspace name, and stores them under fixed keys through load and save.
 * Subclasses provide the integration name and workspace handler, and they may override the panel
 * and validation defaults, which return null and accept everything.
 */
package org.knime.cluster.api;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * Base class for workspace configurations handling the common settings.
 */
public abstract class AbstractWorkspaceConfiguration implements WorkspaceConfiguration {

    private static final String CFG_COPY_KNIME_TO_WORKSPACE = "copyKnimeToWorkspace";

    private static final String CFG_WORKSPACE_NAME = "workspaceName";

    private boolean m_copyKnimeToWorkspace = false;

    /**
     * This default applies until load or setWorkspaceName replaces it.
     */
    private String m_workspaceName = "knime-workspace";

    @Override
    public JPanel createConfigurationPanel() {
        return null;
    }

    @Override
    public void checkIfSettingsAreValid() throws InvalidSettingsException {
        // no default implementation
    }

    @Override
    public void load(final ConfigRO config) throws InvalidSettingsException {
        // Both keys are read without defaults, so a config that lacks either one fails to load
        // with an InvalidSettingsException.
        m_copyKnimeToWorkspace = config.getBoolean(CFG_COPY_KNIME_TO_WORKSPACE);
        m_workspaceName = config.getString(CFG_WORKSPACE_NAME);
    }

    @Override
    public void save(final ConfigWO config) throws InvalidSettingsException {
        config.addBoolean(CFG_COPY_KNIME_TO_WORKSPACE, m_copyKnimeToWorkspace);
        config.addString(CFG_WORKSPACE_NAME, m_workspaceName);
    }

    @Override
    public boolean getCopyKnimeToWorkspace() {
        return m_copyKnimeToWorkspace;
    }

    @Override
    public void setCopyKnimeToWorkspace(final boolean copyKnimeToWorkspace) {
        m_copyKnimeToWorkspace = copyKnimeToWorkspace;
    }

    /**
     * @return the workspaceName
     */
    public String getWorkspaceName() {
        return m_workspaceName;
    }

    /**
     * @param workspaceName the workspaceName to set
     */
    public void setWorkspaceName(final String workspaceName) {
        m_workspaceName = workspaceName;
    }

}
