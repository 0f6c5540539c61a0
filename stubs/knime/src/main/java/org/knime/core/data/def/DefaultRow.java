/* Stand-in for the host's core: a row of a key and an array of cells. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** A row holding a key and its cells. */
public class DefaultRow implements DataRow {

    private final RowKey m_key;

    private final DataCell[] m_cells;

    public DefaultRow(final String key, final DataCell... cells) { this(new RowKey(key), cells); }

    public DefaultRow(final RowKey key, final DataCell... cells) {
        m_key = key;
        m_cells = cells.clone();
    }

    @Override
    public RowKey getKey() { return m_key; }
    @Override
    public DataCell getCell(final int index) { return m_cells[index]; }
    @Override
    public int getNumCells() { return m_cells.length; }
}
