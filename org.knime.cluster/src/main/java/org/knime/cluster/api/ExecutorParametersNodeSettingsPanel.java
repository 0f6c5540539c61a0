/*
 * Edits the parameter array of an ExecutorParametersNodeSettings as a one-column editable table.
 * The panel keeps its own working list, m_parameters, which always ends with a single blank row
 * that serves as the slot for typing a new parameter. The inner table model reads and changes that
 * list directly. loadSettings rebuilds the list from the settings object, and applySettings writes
 * back every non-blank entry and then restores the blank row.
 */
package org.knime.cluster.api;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

import org.knime.core.node.InvalidSettingsException;

/**
 * Settings panel editing the parameters of {@link ExecutorParametersNodeSettings} in a table.
 */
public abstract class ExecutorParametersNodeSettingsPanel extends ClusterJobSubSettingsPanel {

    private static final long serialVersionUID = -665203718706869731L;

    private JTable m_parametersTable;

    private ParameterTableModel m_parametersTableModel;

    /**
     * This list is replaced in loadSettings, and the table model reads the field on each call, so
     * it always sees the current list.
     */
    private ArrayList<String> m_parameters;

    /**
     * @param settings the settings associated with this panel
     */
    public ExecutorParametersNodeSettingsPanel(final ExecutorParametersNodeSettings settings) {
        super(settings);

        final Color borderColor = new Color(150, 150, 150);

        // The list is copied into an ArrayList because Arrays.asList gives a fixed-size list, and
        // the table has to add and remove rows.
        m_parameters = new ArrayList<>(Arrays.asList(settings.getParameters()));
        m_parameters.add("");
        m_parametersTableModel = new ParameterTableModel();
        m_parametersTable = new JTable(m_parametersTableModel);
        m_parametersTable.setBorder(new LineBorder(borderColor));
        // Sets a preferred viewport of 500 by 70 pixels, and the fill flag stretches the table
        // over the whole scroll area.
        m_parametersTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        m_parametersTable.setFillsViewportHeight(true);
        final JScrollPane scrollPane = new JScrollPane(m_parametersTable);

        setLayout(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridy += 1;
        gbc.gridwidth = 1;
        add(scrollPane);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applySettings() throws InvalidSettingsException {
        final ExecutorParametersNodeSettings settings = (ExecutorParametersNodeSettings)m_settings;
        // Setting a cell to blank already removes that entry, so this mainly strips the trailing
        // input row. For example, ["a", "b", ""] gives the settings {"a", "b"}.
        m_parameters.removeIf(p -> p.isEmpty());
        settings.setParameters(m_parameters.toArray(new String[m_parameters.size()]));
        // Re-adds the input row after the export, so the table stays editable after an apply.
        m_parameters.add("");
        m_parametersTableModel.fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadSettings() {
        final ExecutorParametersNodeSettings settings = (ExecutorParametersNodeSettings)m_settings;
        // Discards unapplied edits and rebuilds the list from the settings, adding the blank input
        // row again.
        m_parameters = new ArrayList<>(Arrays.asList(settings.getParameters()));
        m_parameters.add("");
        m_parametersTableModel.fireTableStructureChanged();
    }

    /**
     *
     * @return the name of the particular customizable node executor
     */
    protected abstract String getParametersName();

    /**
     * The table model to handle the storage of an array of string parameters.
     */
    private class ParameterTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 710419112773543567L;

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount() {
            // The count includes the trailing blank row.
            return m_parameters.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount() {
            return 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            assert columnIndex == 0;
            return m_parameters.get(rowIndex);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnName(final int column) {
            assert column == 0;
            // The header is the subclass name followed by " Parameters", for example "X
            // Parameters".
            return getParametersName() + " Parameters";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            assert aValue instanceof String;
            final String value = (String)aValue;
            if (value.trim().isEmpty()) {
                // A blank edit deletes the row instead of storing an empty parameter.
                m_parameters.remove(rowIndex);
            } else {
                m_parameters.set(rowIndex, value);
            }

            // always ensure, that exactly one blank row is visible (if no one is filled in, yet)
            if (m_parameters.isEmpty() || !m_parameters.get(m_parameters.size() - 1).isEmpty()) {
                m_parameters.add("");
            }

            // A structure change is fired because the edit may add or remove rows, not just change
            // one cell.
            fireTableStructureChanged();
        }

    }
}
