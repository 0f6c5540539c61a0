package org.knime.cluster.jobmanager;

import java.util.ArrayList;

import org.knime.cluster.ClusterConfigurationRO;
import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * Object holding all relevant settings for distributed execution of nodes
 *
 */
public class ClusterJobSettings {
	private static final String CFG_CONFIGURATION = "configuration";
	private static final String CFG_SPLIT_SETTINGS = "splitSettings";
	private static final String CFG_FAIL_SETTINGS = "failSettings";
	private static final String CFG_EXECUTOR_SETTINGS = "executorSettings";

	private boolean m_splitSupported = true;
	/**
	 * Executor settings exist only after a name is set that resolves in the repository.
	 */
	private String m_configuration = "";
	private ClusterJobSplitSettings m_splitSettings = new ClusterJobSplitSettings();
	private ClusterJobFailSettings m_failSettings = new ClusterJobFailSettings();
	/**
	 * Tied to m_configuration. It is recreated whenever the name changes and is null while the
	 * name does not resolve.
	 */
	private ClusterJobSubSettings m_executorSettings;

	/**
	 * Loads the settings in the given {@link NodeSettingsRO}
	 * @param settings the settings to load
	 * @throws InvalidSettingsException when loading the settings failed, e.g. because something is missing,
	 * out of range or invalid
	 */
	public void load(final NodeSettingsRO settings) throws InvalidSettingsException {
		//The sub settings might be missing, so we just try to load what's there
		setClusterConfiguration(settings.getString(CFG_CONFIGURATION, ""));
		// The name is set first, so executor settings matching the loaded configuration exist
		// before they are loaded. Each sub-section is tried on its own: a missing one keeps its
		// current values, and the others still load.
		try {
			m_splitSettings.load(settings.getNodeSettings(CFG_SPLIT_SETTINGS));
		} catch (InvalidSettingsException e) {//NOSONAR
			//Ignore an exception in the sub settings and simply use the default ones
		}
		try {
			m_failSettings.load(settings.getNodeSettings(CFG_FAIL_SETTINGS));
		} catch (InvalidSettingsException e) {//NOSONAR
			//Ignore an exception in the sub settings and simply use the default ones
		}
		try {
			// Null when the configuration name did not resolve, so there is nothing to load into.
			if (m_executorSettings != null) {
				m_executorSettings.load(settings.getNodeSettings(CFG_EXECUTOR_SETTINGS));
			}
		} catch (InvalidSettingsException e) {//NOSONAR
			//Ignore an exception in the sub settings and simply use the default ones
		}
	}

	/**
	 * Saves the settings in the given {@link NodeSettingsWO}
	 * @param settings the settings object to save to
	 * @throws InvalidSettingsException when saving the settings fails
	 */
	public void save(final NodeSettingsWO settings) throws InvalidSettingsException {
		// The name is written even if it no longer resolves in the repository.
		settings.addString(CFG_CONFIGURATION, m_configuration);
		// The setters accept null, so each sub-section is saved only when present.
		if (m_splitSettings != null) {
			m_splitSettings.save(settings.addNodeSettings(CFG_SPLIT_SETTINGS));
		}
		if (m_failSettings != null) {
			m_failSettings.save(settings.addNodeSettings(CFG_FAIL_SETTINGS));
		}
		if (m_executorSettings != null) {
			m_executorSettings.save(settings.addNodeSettings(CFG_EXECUTOR_SETTINGS));
		}
	}

	/**
	 * @return the cluster configuration currently selected in the settings
	 */
	public ClusterConfigurationRO getClusterConfiguration() {
		// Looked up on every call. The result is null if no configuration has this name.
		return ClusterConfigurationRepository.getRepository().getConfiguration(m_configuration);
	}

	/**
	 * @return the name of the cluster configuration currently selected in the settings
	 */
	public String getClusterConfigurationName() {
		return m_configuration;
	}

	/**
	 * @param configuration the name of the cluster configuration to set
	 */
	public void setClusterConfiguration(final String configuration) {
		// Only a changed name replaces the executor settings. Setting the same name again keeps
		// the current executor settings and their values.
		if (!m_configuration.equals(configuration)) {
			ClusterConfigurationRO config = ClusterConfigurationRepository.getRepository().getConfiguration(configuration);
			if (config != null) {
				m_executorSettings = config.createExecutorNodeSettings();
			} else {
				m_executorSettings = null;
			}
		}
		// Stored even when no configuration of this name exists.
		m_configuration = configuration;
	}

	/**
	 * @param splitSupported if the settings panel should contain the split job settings
	 */
	public void setSplitSupported(final boolean splitSupported) {
		this.m_splitSupported = splitSupported;
	}

	/**
	 * @return if the settings panel contains the split job settings
	 */
	public boolean isSplitSupported() {
		return m_splitSupported;
	}

	/**
	 * @return the m_splitSettings
	 */
	public ClusterJobSplitSettings getSplitSettings() {
		return m_splitSettings;
	}

	/**
	 * @param splitSettings the m_splitSettings to set
	 */
	public void setSplitSettings(final ClusterJobSplitSettings splitSettings) {
		this.m_splitSettings = splitSettings;
	}

	/**
	 * @return the m_failSettings
	 */
	public ClusterJobFailSettings getFailSettings() {
		return m_failSettings;
	}

	/**
	 * @param failSettings the m_failSettings to set
	 */
	public void setFailSettings(final ClusterJobFailSettings failSettings) {
		this.m_failSettings = failSettings;
	}

	/**
	 * @return the m_executorSettings
	 */
	public ClusterJobSubSettings getExecutorSettings() {
		return m_executorSettings;
	}

	/**
	 * @param executorSettings the m_executorSettings to set
	 */
	public void setExecutorSettings(final ClusterJobSubSettings executorSettings) {
		this.m_executorSettings = executorSettings;
	}

	/**
	 * List order is tab order: split, failure handling, executor. Each call creates new panels
	 * bound to the current sub-settings objects.
	 */
	ArrayList<ClusterJobSubSettingsPanel> getSubSettingsPanels() {
		ArrayList<ClusterJobSubSettingsPanel> panels = new ArrayList<ClusterJobSubSettingsPanel>();

		if (m_splitSupported) {
			panels.add(m_splitSettings.getSettingsPanel());
		}
		panels.add(m_failSettings.getSettingsPanel());
		if (m_executorSettings != null) {
			panels.add(m_executorSettings.getSettingsPanel());
		}

		return panels;
	}
}
