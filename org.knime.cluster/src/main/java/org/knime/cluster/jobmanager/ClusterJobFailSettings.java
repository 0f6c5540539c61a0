/*
 * Holds the number of retries for failed cluster jobs and moves it to and from node settings under
 * the key "numberOfRetries". The value is edited through a new ClusterJobFailSettingsPanel, which
 * reads and writes it with the getter and setter.
 */
package org.knime.cluster.jobmanager;

import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Settings for the failure handling of the cluster integration
 *
 */
public class ClusterJobFailSettings implements ClusterJobSubSettings {
	private static final String CFG_NUMBER_OF_RETRIES = "numberOfRetries";

	private int m_numberOfRetries = 0;

	@Override
    public void load(final NodeSettingsRO settings) throws InvalidSettingsException {
		// A missing key yields 0. Values loaded here are stored as read; only the panel's spinner
		// keeps input at 0 or above.
		setNumberOfRetries(settings.getInt(CFG_NUMBER_OF_RETRIES, 0));
	}

	@Override
    public void save(final NodeSettingsWO settings) throws InvalidSettingsException {
		settings.addInt(CFG_NUMBER_OF_RETRIES, getNumberOfRetries());
	}

	@Override
	public ClusterJobSubSettingsPanel getSettingsPanel() {
		// Each call builds a new panel, and every such panel edits this same settings instance.
		return new ClusterJobFailSettingsPanel(this);
	}

	/**
	 * @return the m_numberOfRetries
	 */
	public int getNumberOfRetries() {
		return m_numberOfRetries;
	}

	/**
	 * @param numberOfRetries the m_numberOfRetries to set
	 */
	public void setNumberOfRetries(final int numberOfRetries) {
		this.m_numberOfRetries = numberOfRetries;
	}
}
