package org.knime.cluster.api;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * Represents a configuration of a handler for workspaces.
 *
 */
public interface WorkspaceConfiguration {

    /**
     * Returns the name of this workspace configuration.
     *
     * @return the name of this workspace configuration
     */
    String getIntegrationName();

    /**
     * The related workspace handler to handle remote workspaces.
     * @return the workspaceHandler
     */
    WorkspaceHandler getWorkspaceHandler();

    /**
     * An optional configuration panel to be displayed on the cluster configuration dialog tab.
     *
     * @return the configuration panel
     */
    JPanel createConfigurationPanel();

    /**
     * Checks the currently set configuration.
     *
     * @throws InvalidSettingsException thrown when something is wrong with the configuration
     */
    void checkIfSettingsAreValid() throws InvalidSettingsException;

    /**
     * Loads the configuration.
     *
     * @param config to load the values from
     * @throws InvalidSettingsException thrown if something is wrong
     */
    void load(ConfigRO config) throws InvalidSettingsException;

    /**
     * Saves the configuration.
     *
     * @param config to save the values to
     * @throws InvalidSettingsException thrown if something is wrong
     */
    void save(ConfigWO config) throws InvalidSettingsException;

    /**
     * Sets the flag whether to copy this instance of KNIME into the workspace
     * or not.
     *
     * @param copyKnime the state to set
     */
    void setCopyKnimeToWorkspace(boolean copyKnime);

    /**
     * Returns the flag whether to copy this instance of KNIME into the workspace
     * or not.
     *
     * @return the state
     */
    boolean getCopyKnimeToWorkspace();

}
