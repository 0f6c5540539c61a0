/* Stand-in for the host's core: a row that takes another row's cells under a new key. */
package org.knime.core.data.container;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

/** A row with a new key and the cells of another row. */
public class BlobSupportDataRow implements DataRow {

    private final RowKey m_key;

    private final DataRow m_row;

    public BlobSupportDataRow(final String key, final DataRow row) {
        m_key = new RowKey(key);
        m_row = row;
    }

    @Override
    public RowKey getKey() { return m_key; }
    @Override
    public DataCell getCell(final int index) { return m_row.getCell(index); }
    @Override
    public int getNumCells() { return m_row.getNumCells(); }
}
