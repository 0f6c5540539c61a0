/* Stand-in for the host's core: a table row. */
package org.knime.core.data;

/** A table row: a key and its cells. */
public interface DataRow {

    RowKey getKey();
    DataCell getCell(int index);
    int getNumCells();
}
