/* Stand-in for the host's core: collects rows into a new table. */
package org.knime.core.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;

/** Collects rows (with unique keys) into a table; {@link #close()} finishes it. */
public class BufferedDataContainer {

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows = new ArrayList<>();

    private final Set<RowKey> m_keys = new HashSet<>();

    private BufferedDataTable m_table;

    public BufferedDataContainer(final DataTableSpec spec) { m_spec = spec; }

    /** Adds a row; throws if the container is closed, the cell count is wrong or the key is already used. */
    public void addRowToTable(final DataRow row) {
        if (m_table != null) {
            throw new IllegalStateException("Container is closed, cannot add row " + row.getKey());
        }
        if (row.getNumCells() != m_spec.getNumColumns()) {
            throw new IllegalArgumentException("Row " + row.getKey() + " has " + row.getNumCells()
                + " cells, the table has " + m_spec.getNumColumns() + " columns");
        }
        if (!m_keys.add(row.getKey())) {
            throw new IllegalArgumentException("Encountered duplicate row ID \"" + row.getKey() + "\"");
        }
        m_rows.add(row);
    }

    /** Finishes the table; further calls do nothing. */
    public void close() {
        if (m_table == null) {
            m_table = new BufferedDataTable(m_spec, m_rows);
            m_rows.clear();
            m_keys.clear();
        }
    }

    /** @return the table; only after {@link #close()} */
    public BufferedDataTable getTable() {
        if (m_table == null) {
            throw new IllegalStateException("Container is not closed");
        }
        return m_table;
    }
}
