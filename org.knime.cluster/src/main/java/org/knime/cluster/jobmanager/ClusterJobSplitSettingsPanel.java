/*
 * Swing tab for editing the split options held in a ClusterJobSplitSettings object. loadSettings
 * copies the stored values into the widgets, updateInputSpecs rebuilds the port choice from the
 * current input specs, and applySettings validates the widgets and writes them back. Item and
 * action listeners keep the enabled state of the inputs in step with the split checkbox, the radio
 * buttons and the selected port. The fields m_portIndex, m_specs and m_lastValidColumn carry state
 * between these calls, so a loaded port or column survives the port list being rebuilt.
 */
package org.knime.cluster.jobmanager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.ColumnSelectionPanel;

public class ClusterJobSplitSettingsPanel extends ClusterJobSubSettingsPanel {

    private static final long serialVersionUID = -8074468946235375854L;

    /**
     * Messages given to displayError uncheck and disable the split checkbox, so splitting cannot
     * be switched on while one of them is shown.
     */
    private static final String ERROR_IN_SPEC_NEEDED = "No configured data port found. Please configure previous nodes!";

    private static final String ERROR_DATA_PORT_NEEDED = "Only data tables can be split.";

    /**
     * Warnings go through displayWarning, which shows the text but leaves splitting allowed.
     */
    private static final String WARNING_UNCONFIGURED_PORTS =
        "At least one previous node isn't configured. Split port selection might be incomplete.";

    private static final String WARNING_SPLIT_PORT_CHANGED =
        "The previously selected split port isn't configured. Selected another possible port.";

    private final JCheckBox m_splitExec;

    /**
     * Holds only the indices of input ports whose spec is a DataTableSpec; updateInputSpecs
     * replaces its model each time the specs change.
     */
    private final JComboBox<Integer> m_portIndexComboBox;

    /* If a configured data port is found this port index is selected by default. */
    private int m_portIndex = -1;

    /**
     * All three buttons are in one ButtonGroup; applySettings maps the selected one to a
     * SPLIT_TYPE_* constant.
     */
    private final JRadioButton m_useNumberOfChunks, m_useChunkSize, m_useGroupSplit;

    private final JSpinner m_numberOfChunks;

    private final JSpinner m_sizeOfChunks;

    private final ColumnSelectionPanel m_splitColumn;

    private final JCheckBox m_alwaysUniquify;

    private final JCheckBox m_failIfOneFails;

    private final JLabel m_errorLabel;

    /**
     * Last specs passed to updateInputSpecs, indexed by the port numbers held in the combo box.
     */
    private PortObjectSpec[] m_specs;

    /**
     * Remembers the chosen column name, so switching to a port that lacks the column and back
     * again can restore it.
     */
    private String m_lastValidColumn;

    /**
     * The default constructor of {@link ClusterJobSplitSettingsPanel}.
     *
     * @param settings The {@link ClusterJobSplitSettings} object.
     */
    public ClusterJobSplitSettingsPanel(final ClusterJobSplitSettings settings) {
        super(settings);

        Color borderColor = new Color(150, 150, 150);
        m_splitExec = new JCheckBox("Split input table and execute node on chunks");
        m_splitExec.setBorder(new LineBorder(borderColor));
        m_portIndexComboBox = new JComboBox<Integer>();
        m_portIndexComboBox.setBorder(new LineBorder(borderColor));
        m_useNumberOfChunks = new JRadioButton("fixed number of jobs:");
        m_useNumberOfChunks.setBorder(new LineBorder(borderColor));
        m_useChunkSize = new JRadioButton("fixed size of input table per job:");
        m_useChunkSize.setBorder(new LineBorder(borderColor));
        m_useGroupSplit = new JRadioButton("split by group:");
        m_useGroupSplit.setBorder(new LineBorder(borderColor));
        // Spinner ranges: at least 2 jobs (initially 4), and at least 1 row per job (initially
        // 100).
        m_numberOfChunks = new JSpinner(new SpinnerNumberModel(4, 2, Integer.MAX_VALUE, 1));
        m_numberOfChunks.setBorder(new LineBorder(borderColor));
        m_sizeOfChunks = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 1));
        m_sizeOfChunks.setBorder(new LineBorder(borderColor));
        m_alwaysUniquify = new JCheckBox("append index to result row IDs");
        m_alwaysUniquify.setBorder(new LineBorder(borderColor));
        m_failIfOneFails = new JCheckBox("Fail if one job fails");
        m_failIfOneFails.setBorder(new LineBorder(borderColor));
        m_errorLabel = new JLabel();
        m_errorLabel.setForeground(Color.RED);
        // Offers only columns whose type is compatible with StringValue.
        m_splitColumn = new ColumnSelectionPanel(null, StringValue.class);
        //Set Layout
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        this.add(m_errorLabel, gbc);
        gbc.gridy++;
        gbc.gridwidth = 2;
        this.add(m_splitExec, gbc);
        gbc.gridy++;
        addSeparator("Split port selection", gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        this.add(new Label("Split data table on input port with index:"), gbc);
        gbc.gridx++;
        this.add(m_portIndexComboBox, gbc);
        gbc.gridy++;
        addSeparator("Specify number of split jobs", gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        this.add(m_useNumberOfChunks, gbc);
        gbc.gridx++;
        this.add(m_numberOfChunks, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        this.add(m_useChunkSize, gbc);
        gbc.gridx++;
        this.add(m_sizeOfChunks, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        this.add(m_useGroupSplit, gbc);
        gbc.gridx++;
        this.add(m_splitColumn, gbc);

        gbc.gridy++;
        addSeparator("Row ID uniquification", gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        this.add(m_alwaysUniquify, gbc);
        gbc.gridy++;
        addSeparator("Failure handling", gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        this.add(m_failIfOneFails, gbc);
        //Set Listeners
        ButtonGroup radioButtons = new ButtonGroup();
        radioButtons.add(m_useNumberOfChunks);
        radioButtons.add(m_useChunkSize);
        radioButtons.add(m_useGroupSplit);
        // Number of jobs is preselected, matching the default split type in the settings class.
        radioButtons.setSelected(m_useNumberOfChunks.getModel(), true);
        m_splitExec.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                splitExecSelectionChanged();
            }
        });
        m_useNumberOfChunks.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                chunkSizeButtonGroupChanged();
            }
        });
        m_useChunkSize.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                chunkSizeButtonGroupChanged();
            }
        });
        m_useGroupSplit.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                chunkSizeButtonGroupChanged();
            }
        });
        // In order to update the column selection panel when the port changed.
        m_portIndexComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                splitPortChanged();
            }
        });


        // Syncs the enabled state once, then shows the missing-spec error, so splitting stays
        // disabled until updateInputSpecs receives a data table spec.
        splitExecSelectionChanged();
        chunkSizeButtonGroupChanged();
        displayError(ERROR_IN_SPEC_NEEDED);
    }

    /* {@inheritDoc} */
    @Override
    public String getTabName() {
        return "Split Settings";
    }

    /* {@inheritDoc} */
    @Override
    public void applySettings() throws InvalidSettingsException {
        final ClusterJobSplitSettings settings = (ClusterJobSplitSettings)m_settings;
        try {
            // commitEdit parses the spinner's text; on a ParseException the text is reset to the
            // last valid model value, and the error is raised only if the spinner is enabled, so
            // bad text in an unused spinner does not block applying.
            m_numberOfChunks.commitEdit();
        } catch (ParseException e) {
            JComponent editor = m_numberOfChunks.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                ((JSpinner.DefaultEditor)editor).getTextField().setValue(m_numberOfChunks.getValue());
            }
            if (m_numberOfChunks.isEnabled()) {
                throw new InvalidSettingsException("Invalid number of partitions. Value reset. Please verify.");
            }
        }
        try {
            // Same recovery as for the number of jobs, applied to the rows-per-job spinner.
            m_sizeOfChunks.commitEdit();
        } catch (ParseException e) {
            JComponent editor = m_sizeOfChunks.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                ((JSpinner.DefaultEditor)editor).getTextField().setValue(m_sizeOfChunks.getValue());
            }
            if (m_sizeOfChunks.isEnabled()) {
                throw new InvalidSettingsException("Invalid number of partitions. Value reset. Please verify.");
            }
        }

        // The selection is null when no data port was found; that is accepted only while splitting
        // is off, and port 0 is then stored.
        final Integer idx =(Integer) m_portIndexComboBox.getSelectedItem();
        if (idx != null) {
            settings.setSplitPort(idx);
        } else {
            if (m_splitExec.isSelected()) {
                throw new InvalidSettingsException("Select the port whose table should be split");
            }
            settings.setSplitPort(0);
        }
        settings.setSplitExecution(m_splitExec.isSelected());
        settings.setNumberOfChunks((Integer)((SpinnerNumberModel)m_numberOfChunks.getModel()).getValue());
        settings.setSizeOfChunks((Integer)((SpinnerNumberModel)m_sizeOfChunks.getModel()).getValue());
        // Example: with the fixed-size button selected the type becomes SPLIT_TYPE_CHUNK_SIZE (2),
        // and setSplitType also sets useChunkSize to true; otherwise group (3) or, by default,
        // number of jobs (1).
        int splitType = ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS;
        if (m_useChunkSize.isSelected()) {
            splitType = ClusterJobSplitSettings.SPLIT_TYPE_CHUNK_SIZE;
        } else if (m_useGroupSplit.isSelected()) {
            splitType = ClusterJobSplitSettings.SPLIT_TYPE_GROUP;
        }
        settings.setSplitType(splitType);
        // The column is stored whatever split type is chosen.
        settings.setSplitColumn(m_splitColumn.getSelectedColumn());
        settings.setUniquifyRowIDs(m_alwaysUniquify.isSelected());
        settings.setFailIfOneFails(m_failIfOneFails.isSelected());
    }

    /* {@inheritDoc} */
    @Override
    public void loadSettings() {
        final ClusterJobSplitSettings settings = (ClusterJobSplitSettings)m_settings;
        m_splitExec.setSelected(settings.isSplitExecution());
        // Kept so updateInputSpecs can reselect this port after it rebuilds the combo model, since
        // the combo may not contain it yet.
        m_portIndex = settings.getSplitPort();
        m_portIndexComboBox.setSelectedItem(Integer.valueOf(m_portIndex));
        int numOfChunks = settings.getNumberOfChunks();
        // Stored values of zero or below are replaced before reaching the spinners: 5 for the
        // number of jobs, 100 for rows per job.
        if (numOfChunks <= 0) {
            numOfChunks = 5;
        }
        ((SpinnerNumberModel)m_numberOfChunks.getModel()).setValue(numOfChunks);
        int chunkSize = settings.getSizeOfChunks();
        if (chunkSize <= 0) {
            chunkSize = 100;
        }
        ((SpinnerNumberModel)m_sizeOfChunks.getModel()).setValue(chunkSize);
        // For split types 1, 2 or 3 exactly one of the three buttons ends up selected.
        m_useChunkSize.setSelected(settings.getSplitType() == ClusterJobSplitSettings.SPLIT_TYPE_CHUNK_SIZE);
        m_useNumberOfChunks.setSelected(settings.getSplitType() == ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS);
        m_useGroupSplit.setSelected(settings.getSplitType() == ClusterJobSplitSettings.SPLIT_TYPE_GROUP);
        m_alwaysUniquify.setSelected(settings.isUniquifyRowIDs());
        m_failIfOneFails.setSelected(settings.isFailIfOneFails());
        m_splitColumn.setSelectedColumn(settings.getSplitColumn());
        // Save the column name. Maybe it can not be set with the currently selected port.
        m_lastValidColumn = settings.getSplitColumn();
        // Called explicitly because the listeners fire only when a state actually changes, and the
        // widgets were just set in code.
        splitExecSelectionChanged();
        chunkSizeButtonGroupChanged();
        splitPortChanged();
    }

    @Override
    public void updateInputSpecs(final PortObjectSpec[] inSpecs) {
        // Stored for splitPortChanged, which looks up the spec of the selected port.
        m_specs = inSpecs;
        // Clears any earlier message and re-enables the split checkbox before the specs are
        // checked again.
        displayError("");
        boolean allConfigured = true;
        Vector<Integer> dataPortIdx = new Vector<Integer>();
        // DataTableSpec ports become choices, null specs mark an unconfigured predecessor, and
        // other port types are skipped.
        for (int i = 0; i < inSpecs.length; i++) {
            if (inSpecs[i] instanceof DataTableSpec) {
                dataPortIdx.add(Integer.valueOf(i));
            } else if (inSpecs[i] == null) {
                allConfigured = false;
            }
        }
        // Example: specs [null, DataTableSpec, other] give the choices [1] plus the
        // unconfigured-ports warning; [null] alone gives ERROR_IN_SPEC_NEEDED; all ports
        // configured but none a table gives ERROR_DATA_PORT_NEEDED.
        if (dataPortIdx.isEmpty() && !allConfigured) {
            displayError(ERROR_IN_SPEC_NEEDED);
        } else if (dataPortIdx.isEmpty()) {
            displayError(ERROR_DATA_PORT_NEEDED);
        } else {
            if (!allConfigured) {
                displayWarning(WARNING_UNCONFIGURED_PORTS);
            }
            m_portIndexComboBox.setModel(new DefaultComboBoxModel<Integer>(dataPortIdx));
            // If the loaded port index is in the list set it as selected.
            if (dataPortIdx.contains(m_portIndex)) {
                m_portIndexComboBox.setSelectedItem(Integer.valueOf(m_portIndex));
            } else if (m_portIndex == -1) {
            	// No settings have been loaded so far.
                m_portIndexComboBox.setSelectedIndex(0);
            } else {
            	// The port saved in the settings is gone.
                // Select the first element of the combo box as port index.
                m_portIndexComboBox.setSelectedIndex(0);
                displayWarning(WARNING_SPLIT_PORT_CHANGED);
            }
        }
        // Refreshes the column list for whichever port is now selected.
        splitPortChanged();
    }

    /**
     * Reloads the column panel from the spec of the selected port, carrying the chosen column name
     * over through m_lastValidColumn.
     */
    private void splitPortChanged() {
        // Update the column selection panel to hold only columns with StringValue
        // and belonging to the split port input.
    	Integer index = (Integer)m_portIndexComboBox.getSelectedItem();
        if (index != null && m_specs[index] instanceof DataTableSpec) {
            try {
                // Only a non-null selection overwrites the remembered name, so a port that offers
                // no usable column does not erase it.
                if (m_splitColumn.getSelectedColumn() != null) {
                    m_lastValidColumn = m_splitColumn.getSelectedColumn();
                }
                // The remembered name is passed as the preselection; a NotConfigurableException is
                // swallowed so the dialog stays usable.
                m_splitColumn.update((DataTableSpec)m_specs[index], m_lastValidColumn);
            } catch (NotConfigurableException e) {
                // Ignore
            }
        }
    }

    /**
     * With the checkbox off, every split control is disabled; with it on, only the input next to
     * the selected radio button is enabled.
     */
    private void splitExecSelectionChanged() {
        boolean enable = m_splitExec.isSelected();
        m_portIndexComboBox.setEnabled(enable);
        m_alwaysUniquify.setEnabled(enable);
        m_useChunkSize.setEnabled(enable);
        m_useNumberOfChunks.setEnabled(enable);
        m_useGroupSplit.setEnabled(enable);
        m_failIfOneFails.setEnabled(enable);
        if (enable) {
            m_numberOfChunks.setEnabled(m_useNumberOfChunks.isSelected());
            m_sizeOfChunks.setEnabled(m_useChunkSize.isSelected());
            m_splitColumn.setEnabled(m_useGroupSplit.isSelected());
        } else {
            m_numberOfChunks.setEnabled(false);
            m_sizeOfChunks.setEnabled(false);
            m_splitColumn.setEnabled(false);
        }
    }

    /**
     * Does nothing while splitting is off, because splitExecSelectionChanged has already disabled
     * all three inputs.
     */
    private void chunkSizeButtonGroupChanged() {
        if (m_splitExec.isSelected()) {
            m_numberOfChunks.setEnabled(m_useNumberOfChunks.isSelected());
            m_sizeOfChunks.setEnabled(m_useChunkSize.isSelected());
            m_splitColumn.setEnabled(m_useGroupSplit.isSelected());
        }
    }

    /**
     * The separator spans both columns, and the negative bottom inset pulls the next row up by 10
     * pixels.
     */
    private void addSeparator(final String text, final GridBagConstraints gbc) {
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.bottom = -10;
        add(createSeparator(text), gbc);
        // The bottom inset is restored to 0, not the initial 5, so rows added after the first
        // separator have no bottom gap.
        gbc.insets.bottom = 0;
    }

    /**
     * Only the top edge of the border is drawn, with the title centred on it; the panel background
     * is fully transparent (alpha 0).
     */
    private JPanel createSeparator(final String text) {
        MatteBorder mb = new MatteBorder(1, 0, 0, 0, Color.BLACK);
        TitledBorder tb = new TitledBorder(mb, text, TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
        JPanel panel = new JPanel();
        panel.setBorder(tb);
        panel.setBackground(new Color(0, 0, 0, 0));
        return panel;
    }

    /**
     * A non-empty message unchecks the split checkbox, which fires its item listener if it was
     * checked and so disables the other controls; a null or empty message clears the label and
     * re-enables the checkbox.
     */
    private void displayError(final String error) {
        if ((error != null) && !error.isEmpty()) {
            m_errorLabel.setText(error);
            m_splitExec.setSelected(false);
            m_splitExec.setEnabled(false);
        } else {
            m_errorLabel.setText("");
            m_splitExec.setEnabled(true);
        }
    }

    /**
     * Unlike displayError, keeps the current checkbox state and leaves splitting allowed.
     */
    private void displayWarning(final String warning) {
        m_errorLabel.setText(warning);
        m_splitExec.setEnabled(true);
    }
}
