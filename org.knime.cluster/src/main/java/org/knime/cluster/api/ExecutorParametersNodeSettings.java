package org.knime.cluster.api;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Default settings for a customizable executor node holding a list of parameters.
 */
public abstract class ExecutorParametersNodeSettings implements ClusterJobSubSettings {

    /**
     * Set per subclass through the constructor, so each executor stores its parameters under its
     * own key.
     */
    private String m_parametersKey = null;

    private String[] m_parameters;

    /**
     * @param configName the key under which the parameters are stored
     */
    protected ExecutorParametersNodeSettings(final String configName) {
        m_parametersKey = configName;
        // Starts as an empty array, so save works before any load or set.
        m_parameters = new String[0];
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(final String[] parameters) {
        // The array is stored as passed in. The panel always passes a freshly built one.
        m_parameters = parameters;
    }

    /**
     * @return the parameters
     */
    public String[] getParameters() {
        return m_parameters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(final NodeSettingsRO settings) throws InvalidSettingsException {
        // No default is given, so a missing key throws InvalidSettingsException.
        m_parameters = settings.getStringArray(m_parametersKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final NodeSettingsWO settings) throws InvalidSettingsException {
        settings.addStringArray(m_parametersKey, m_parameters);
    }

}
