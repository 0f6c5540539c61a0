/* Stand-in for the host's core: a Swing combo box choosing one column of a table spec. */
package org.knime.core.node.util;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.NotConfigurableException;

/** A combo box of the columns whose cells are compatible with one of the given value classes. */
public class ColumnSelectionPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Class<?>[] m_filter;

    private final JComboBox<String> m_combo = new JComboBox<>();

    /** @param border the panel's border, may be null; @param filter the value classes (none: all columns) */
    public ColumnSelectionPanel(final Border border, final Class<?>... filter) {
        super(new BorderLayout());
        m_filter = filter.clone();
        if (border != null) {
            setBorder(border);
        }
        add(m_combo, BorderLayout.CENTER);
    }

    /** Lists the compatible columns of the spec and selects the given one (else the first). */
    public void update(final DataTableSpec spec, final String selected) throws NotConfigurableException {
        final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (int i = 0; i < spec.getNumColumns(); i++) {
            final DataColumnSpec col = spec.getColumnSpec(i);
            if (m_filter.length == 0 || Arrays.stream(m_filter).anyMatch(col::isCompatible)) {
                model.addElement(col.getName());
            }
        }
        m_combo.setModel(model);
        if (model.getSize() == 0) {
            throw new NotConfigurableException("No column in the input compatible with "
                + Arrays.stream(m_filter).map(Class::getSimpleName).toList());
        }
        setSelectedColumn(selected);
    }

    /** @return the selected column, null if there is none */
    public String getSelectedColumn() { return (String)m_combo.getSelectedItem(); }

    /** Selects the column if it is listed. */
    public void setSelectedColumn(final String name) {
        if (name != null) {
            m_combo.setSelectedItem(name);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        m_combo.setEnabled(enabled);
    }
}
