/* Stand-in for the host's core: an execution monitor that also creates tables. */
package org.knime.core.node;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;

/** An execution monitor that creates tables (held in memory). */
public class ExecutionContext extends ExecutionMonitor {

    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }

    /** The domain and memory arguments have no effect here: tables are always in memory. */
    public BufferedDataContainer createDataContainer(final DataTableSpec spec, final boolean initDomain,
        final int maxCellsInMemory) {
        return new BufferedDataContainer(spec);
    }

    /** @return the rows of all tables in order, with the spec of the first; duplicate row keys throw */
    public BufferedDataTable createConcatenateTable(final ExecutionMonitor exec, final BufferedDataTable... tables)
        throws CanceledExecutionException {
        final BufferedDataContainer container = new BufferedDataContainer(tables[0].getDataTableSpec());
        long total = 0;
        for (final BufferedDataTable t : tables) {
            total += t.size();
        }
        long done = 0;
        for (final BufferedDataTable t : tables) {
            for (final DataRow row : t) {
                exec.checkCanceled();
                container.addRowToTable(row);
                exec.setProgress(++done / (double)total);
            }
        }
        container.close();
        return container.getTable();
    }
}
