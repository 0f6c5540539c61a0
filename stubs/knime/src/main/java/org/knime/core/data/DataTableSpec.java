/* Stand-in for the host's core: the column layout of a table. */
package org.knime.core.data;

import java.util.Arrays;

import org.knime.core.node.port.PortObjectSpec;

/** The columns of a table; names must be unique. */
public final class DataTableSpec implements PortObjectSpec {

    private final DataColumnSpec[] m_columns;

    public DataTableSpec(final DataColumnSpec... columns) {
        m_columns = columns.clone();
        for (int i = 0; i < m_columns.length; i++) {
            if (findColumnIndex(m_columns[i].getName()) != i) {
                throw new IllegalArgumentException("Duplicate column name \"" + m_columns[i].getName() + "\"");
            }
        }
    }

    public int getNumColumns() { return m_columns.length; }
    public DataColumnSpec getColumnSpec(final int index) { return m_columns[index]; }

    /** @return the index of the named column, -1 if there is none */
    public int findColumnIndex(final String name) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getColumnNames() {
        return Arrays.stream(m_columns).map(DataColumnSpec::getName).toArray(String[]::new);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataTableSpec s && Arrays.equals(s.m_columns, m_columns);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(m_columns); }
}
