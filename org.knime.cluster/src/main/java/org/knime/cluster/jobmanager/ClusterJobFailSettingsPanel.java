/*
 * Swing tab that edits the retry count of a ClusterJobFailSettings with a single spinner.
 * loadSettings copies the stored count into the spinner, and applySettings commits any typed text
 * and writes the spinner value back. The settings object is handed to the superclass and read back
 * from m_settings, cast to ClusterJobFailSettings.
 */
package org.knime.cluster.jobmanager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.node.InvalidSettingsException;

/**
 * Settings panel for configuration of the failure handling of the cluster integration
 *
 */
public class ClusterJobFailSettingsPanel extends ClusterJobSubSettingsPanel {
	private static final long serialVersionUID = 2028741328071501455L;

	private final JSpinner m_numberOfRetries;

	/**
	 * Creates a settings panel for the given settings
	 * @param settings the settings
	 */
	public ClusterJobFailSettingsPanel(final ClusterJobFailSettings settings) {
		super(settings);

		Color borderColor = new Color(150, 150, 150);

		// Model arguments are initial 0, minimum 0, maximum Integer.MAX_VALUE and step 1, so the
		// arrows can never go below 0.
		m_numberOfRetries = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		m_numberOfRetries.setBorder(new LineBorder(borderColor));

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;

		gbc.gridx = 0;
		// gridy goes from 0 to 1 before the first add, so the label and spinner share row 1.
		gbc.gridy++;
		gbc.gridwidth = 1;
		add(new Label("Number of retries of failed jobs:"), gbc);
		gbc.gridx++;
		add(m_numberOfRetries, gbc);
	}

	@Override
	public String getTabName() {
		return "Failure Handling";
	}

	@Override
	public void applySettings() throws InvalidSettingsException {
		ClusterJobFailSettings settings = (ClusterJobFailSettings)m_settings;

		try {
			// Parses text typed into the editor but not yet committed; without this, a value typed
			// without pressing Enter would be ignored.
			m_numberOfRetries.commitEdit();
		} catch (ParseException e) {
			// Example: if the model holds 3 and "abc" is typed, the text field is set back to 3.
			// The exception is thrown only for an enabled spinner; a disabled one falls through
			// and saves the last valid value.
			JComponent editor = m_numberOfRetries.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				((JSpinner.DefaultEditor)editor).getTextField().setValue(
						m_numberOfRetries.getValue());
			}
			if (m_numberOfRetries.isEnabled()) {
				throw new InvalidSettingsException("Invalid number of retries. "
 + "Value reset. Please verify.");
			}
		}
		// The model was built from int arguments, so its value is an Integer.
		settings.setNumberOfRetries(
				(Integer)((SpinnerNumberModel)m_numberOfRetries.getModel()).getValue());
	}

	@Override
	public void loadSettings() {
		ClusterJobFailSettings settings = (ClusterJobFailSettings)m_settings;
		((SpinnerNumberModel)m_numberOfRetries.getModel()).setValue(settings.getNumberOfRetries());
	}
}
