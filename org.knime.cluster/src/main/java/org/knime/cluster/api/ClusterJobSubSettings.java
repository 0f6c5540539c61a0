package org.knime.cluster.api;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Custom node settings for the generic cluster job executor node.
 */
public interface ClusterJobSubSettings {

    /**
     * @param settings to load the values from
     * @throws InvalidSettingsException if the settings are invalid
     */
    void load(NodeSettingsRO settings) throws InvalidSettingsException;

    /**
     * @param settings to save the values to
     * @throws InvalidSettingsException if the settings are invalid
     */
    void save(NodeSettingsWO settings) throws InvalidSettingsException;

    /**
     *
     * @return the settings panel
     */
    ClusterJobSubSettingsPanel getSettingsPanel();
}
