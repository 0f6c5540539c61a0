/* Stand-in for the host's core: name and cell type of a table column. */
package org.knime.core.data;

import java.util.Objects;

/** Name and cell class of a table column. */
public final class DataColumnSpec {

    private final String m_name;

    private final Class<? extends DataCell> m_cellClass;

    public DataColumnSpec(final String name, final Class<? extends DataCell> cellClass) {
        m_name = Objects.requireNonNull(name, "Column name must not be null");
        m_cellClass = Objects.requireNonNull(cellClass, "Cell class must not be null");
    }

    public String getName() { return m_name; }
    public Class<? extends DataCell> getCellClass() { return m_cellClass; }

    /** @return whether the column's cells implement the given value class */
    public boolean isCompatible(final Class<?> valueClass) { return valueClass.isAssignableFrom(m_cellClass); }

    @Override
    public boolean equals(final Object o) {
        return o instanceof DataColumnSpec s && s.m_name.equals(m_name) && s.m_cellClass == m_cellClass;
    }

    @Override
    public int hashCode() { return m_name.hashCode() * 31 + m_cellClass.getName().hashCode(); }
}
