/*
 * Dialog panel for the cluster job settings: a combo box of configuration names from the
 * repository above a tabbed pane of sub-settings panels. All edits go into a private
 * ClusterJobSettings. loadSettings fills it and then refreshes the combo box and tabs, while
 * saveSettings checks the selection, lets each tab apply its values and writes the result.
 * Selecting a configuration can replace the executor settings, so the tabs are rebuilt on each
 * selection.
 */
package org.knime.cluster.jobmanager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeExecutionJobManagerPanel;

public class ClusterJobManagerPanel extends NodeExecutionJobManagerPanel {
	private static final long serialVersionUID = -1723640888599757810L;
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterJobManagerPanel.class);

	private final JComboBox<String> m_configuration;
	private final ClusterJobSettings m_settings;
	private ArrayList<ClusterJobSubSettingsPanel> m_subSettingsPanel;
	private final JTabbedPane m_tabbedPane;
	/**
	 * Last specs received, kept so the combo listener can pass them to newly built tabs; starts as
	 * an empty array.
	 */
	private PortObjectSpec[] m_previousInSpecs = {};

	/**
	 * Creates a ClusterJobManagerPanel.
	 */
	public ClusterJobManagerPanel(final NodeContainer.NodeContainerSettings.SplitType nodeSplitType) {
		m_settings = new ClusterJobSettings();
		// The split tab is offered for every split type except DISALLOWED.
		m_settings.setSplitSupported(!nodeSplitType.equals(NodeContainer.NodeContainerSettings.SplitType.DISALLOWED));

		m_configuration = new JComboBox<String>();

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;

		add(new JLabel("Configuration"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		add(m_configuration, gbc);

		// Runs on user choices and also on programmatic selection, such as setSelectedItem and
		// setSelectedIndex in updateConfigurationComboBox.
		m_configuration.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				String name = (String)m_configuration.getSelectedItem();
				// setClusterConfiguration recreates the executor settings only when the name
				// changes, so the tabs are rebuilt and then reloaded to show the current objects.
				m_settings.setClusterConfiguration(name);
				updatePanels();
				for (ClusterJobSubSettingsPanel panel : m_subSettingsPanel) {
					panel.loadSettings();
				}
				updateInputSpecs(m_previousInSpecs);
			}
		});

		m_tabbedPane = new JTabbedPane();

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		add(m_tabbedPane, gbc);

		updatePanels();
	}

	@Override
	public void saveSettings(final NodeSettingsWO settings) throws InvalidSettingsException {
		// An empty combo box means the repository has no configurations at all.
		if (m_configuration.getItemCount() < 1) {
			throw new InvalidSettingsException("No configuration available. Please create a configuration on the "
					+ "cluster configurations preference page.");
		}

		String name = (String)m_configuration.getSelectedItem();
		// The selected name may no longer exist in the repository, for example after it was
		// deleted elsewhere.
		if (ClusterConfigurationRepository.getRepository().getConfiguration(name) == null) {
			throw new InvalidSettingsException("No valid configuration selected");
		}
		// The name is set again before the tabs apply their values. For an unchanged name, the
		// executor settings object that the tabs edit is kept.
		m_settings.setClusterConfiguration(name);

		// A tab can throw, for example on an unparseable retry count. That aborts the save before
		// anything is written.
		for (ClusterJobSubSettingsPanel panel : m_subSettingsPanel) {
			panel.applySettings();
		}

		m_settings.save(settings);
	}

	@Override
	public void loadSettings(final NodeSettingsRO settings) {
		try {
			m_settings.load(settings);
		} catch (InvalidSettingsException e) {
			// After a failure, the panel still refreshes from whatever m_settings holds.
			LOGGER.warn("Couldn't load the saved settings.", e);
		}

		// Order matters: the combo refresh may set a default configuration, and the tabs built
		// next must match it before they load their values.
		updateConfigurationComboBox();

		updatePanels();

		for (ClusterJobSubSettingsPanel panel : m_subSettingsPanel) {
			panel.loadSettings();
		}
	}

	@Override
	public void updateInputSpecs(final PortObjectSpec[] inSpecs) {
		// Kept first: refilling the combo box fires its listener, which replays these specs to the new tabs.
		m_previousInSpecs = inSpecs;
		updateConfigurationComboBox();

		for (ClusterJobSubSettingsPanel panel : m_subSettingsPanel) {
			panel.updateInputSpecs(inSpecs);
		}
	}

	private void updatePanels() {
		// The list and every tab are replaced. The executor tab exists only while executor
		// settings exist for the selected name.
		m_subSettingsPanel = m_settings.getSubSettingsPanels();

		m_tabbedPane.removeAll();
		for (ClusterJobSubSettingsPanel panel : m_subSettingsPanel) {
			m_tabbedPane.addTab(panel.getTabName(), panel);
		}
	}

	private void updateConfigurationComboBox() {
		// The model is rebuilt from the repository on each call, so configurations added or
		// removed elsewhere are picked up.
		List<String> configurations = ClusterConfigurationRepository.getRepository().getConfigurationNames();
		m_configuration.setModel(
				new DefaultComboBoxModel<String>(configurations.toArray(new String[configurations.size()])));

		String clusterConfigurationName = m_settings.getClusterConfigurationName();
		if ((clusterConfigurationName != null) && !clusterConfigurationName.isEmpty()) {
			m_configuration.setSelectedItem(clusterConfigurationName);
		} else {
			// With no stored name, the first entry becomes the default. Example: with names [A, B]
			// and an empty stored name, A is selected and written into the settings, which also
			// creates A's executor settings.
			if (m_configuration.getItemCount() > 0) {
				m_configuration.setSelectedIndex(0);
				m_settings.setClusterConfiguration((String)m_configuration.getSelectedItem());
			}
		}
	}
}
