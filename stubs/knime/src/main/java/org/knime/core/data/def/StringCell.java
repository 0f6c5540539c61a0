/* Stand-in for the host's core: a cell holding a string. */
package org.knime.core.data.def;

import java.util.Objects;

import org.knime.core.data.DataCell;
import org.knime.core.data.StringValue;

/** A cell holding a (non-null) string. */
public final class StringCell extends DataCell implements StringValue {

    private final String m_value;

    public StringCell(final String value) {
        m_value = Objects.requireNonNull(value, "String cell value must not be null");
    }

    @Override
    public String getStringValue() { return m_value; }
    @Override
    public String toString() { return m_value; }
    @Override
    public boolean equals(final Object o) { return o instanceof StringCell c && c.m_value.equals(m_value); }
    @Override
    public int hashCode() { return m_value.hashCode(); }
}
