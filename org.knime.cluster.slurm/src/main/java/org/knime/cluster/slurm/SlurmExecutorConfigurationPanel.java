/*
 * Swing form with four labelled text fields in a two-column grid, bound directly to a
 * SlurmExecutorConfiguration. Each field's document listener pushes the field's full text into the
 * matching setter on every insert or removal, so the configuration tracks what is typed without an
 * apply step. The constructor builds the fields, lays them out and attaches the listeners, then
 * calls load to fill the fields from the configuration.
 */
package org.knime.cluster.slurm;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel for configuring the cluster preferences.
 *
 */
public class SlurmExecutorConfigurationPanel extends JPanel {
	private static final long serialVersionUID = 3127387739899501677L;

	/**
	 * Shared with the caller; every edit is written straight into this object.
	 */
	private final SlurmExecutorConfiguration m_configuration;

	private final JTextField m_jobNamePrefix;
	private final JTextField m_clusterPartition;
	private final JTextField m_clusterNode;

	private final JTextField m_sbatchParameter;

	/** Constructor for panel. */
	public SlurmExecutorConfigurationPanel(final SlurmExecutorConfiguration config) {
		this.m_configuration = config;
		// One grey line border is used for all four fields.
		final Color borderColor = new Color(150, 150, 150);

		m_jobNamePrefix = new JTextField();
		m_jobNamePrefix.setBorder(new LineBorder(borderColor));
		m_clusterPartition = new JTextField();
		m_clusterPartition.setBorder(new LineBorder(borderColor));
		m_clusterNode = new JTextField();
		m_clusterNode.setBorder(new LineBorder(borderColor));

		m_sbatchParameter = new JTextField();
		m_sbatchParameter.setBorder(new LineBorder(borderColor));

		this.setLayout(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		// A single constraints object is reused for every component; each row resets gridx and
		// weightx, so only the text fields in column 1 (weightx 1) take extra width.
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		this.add(new JLabel("Slurm job name prefix"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		this.add(m_jobNamePrefix, gbc);

		// Next row: label in column 0 with weightx 0, field in column 1 with weightx 1.
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		this.add(new JLabel("Partition on slurm cluster"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		this.add(m_clusterPartition, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		this.add(new JLabel("Node on slurm cluster"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		this.add(m_clusterNode, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		this.add(new JLabel("Additional sbatch parameter"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		this.add(m_sbatchParameter, gbc);

		// Typing, pasting and deleting all arrive as insertUpdate or removeUpdate; changedUpdate
		// fires only for attribute changes, so it is left empty.
		m_jobNamePrefix.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				jobNamePrefixChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				jobNamePrefixChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});
		m_clusterPartition.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				clusterPartitionChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				clusterPartitionChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});
		m_clusterNode.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				clusterNodeChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				clusterNodeChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});
		m_sbatchParameter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				sbatchParameterChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				sbatchParameterChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});

		// Runs after the listeners are attached. The fields start empty, so each setText fires
		// insertUpdate, and that writes the same value back; the configuration ends unchanged.
		load();
	}

	private void load() {
		m_jobNamePrefix.setText(this.m_configuration.getJobNamePrefix());
		m_clusterPartition.setText(this.m_configuration.getClusterPartition());
		m_clusterNode.setText(this.m_configuration.getClusterNode());
		m_sbatchParameter.setText(this.m_configuration.getSbatchParameter());
	}

	/**
	 * Each handler reads the whole field text rather than the event's delta, so the setter always
	 * gets the current full value.
	 */
	private void jobNamePrefixChanged() {
		this.m_configuration.setJobNamePrefix(m_jobNamePrefix.getText());
	}

	private void clusterPartitionChanged() {
		this.m_configuration.setClusterPartition(m_clusterPartition.getText());
	}

	private void clusterNodeChanged() {
		this.m_configuration.setClusterNode(m_clusterNode.getText());
	}

	private void sbatchParameterChanged() {
		this.m_configuration.setSbatchParameter(m_sbatchParameter.getText());
	}
}
