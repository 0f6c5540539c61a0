/* Stand-in for the host's core: the ID of a table row. */
package org.knime.core.data;

import java.util.Objects;

/** The ID of a table row. */
public final class RowKey {

    private final String m_key;

    public RowKey(final String key) { m_key = Objects.requireNonNull(key, "Row key must not be null"); }
    public String getString() { return m_key; }
    @Override
    public String toString() { return m_key; }
    @Override
    public boolean equals(final Object o) { return o instanceof RowKey k && k.m_key.equals(m_key); }
    @Override
    public int hashCode() { return m_key.hashCode(); }
}
