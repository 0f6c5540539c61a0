/*
 * Splits one input table into succeeded rows on port 0 and failed rows on port 1, driven by the
 * flow variable FailedRows. When the variable is absent, the input passes through to port 0 and
 * port 1 gets an empty table with the same spec. Otherwise the variable's string is read either as
 * a list of row-index ranges or as a column name plus the cell values that mark failure. Both
 * outputs keep the input spec, and configure reports that spec up front.
 */
package org.knime.cluster.nodes.failedrowssplitter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.math.LongRange;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.workflow.FlowVariable;

public class FailedRowsSplitterNodeModel extends NodeModel {

    protected FailedRowsSplitterNodeModel() {
        // One input port and two output ports, so configure and execute must each return arrays of
        // length two.
        super(1, 2);
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        FlowVariable failedRows = getAvailableFlowVariables().get("FailedRows");
        if (failedRows == null) {
            // The empty container is closed before its table is taken, which the container needs
            // before getTable.
            BufferedDataContainer emptyContainer = exec.createDataContainer(inData[0].getDataTableSpec());
            emptyContainer.close();
            return new BufferedDataTable[] {inData[0], emptyContainer.getTable()};
        }
        String failedRowsValue = failedRows.getStringValue();

        BufferedDataContainer successContainer = exec.createDataContainer(inData[0].getDataTableSpec());
        BufferedDataContainer failContainer = exec.createDataContainer(inData[0].getDataTableSpec());


        // either comma separated row ranges "[min-max],..." or "column:value,value,..."
        if (failedRowsValue.matches("\\[[0-9]+-[0-9]+](,\\[[0-9]+-[0-9]+])*")) {
            // The pattern guarantees that each piece looks like "[digits-digits]", so stripping
            // the brackets and splitting on '-' yields two numbers; "[0-4],[10-12]" becomes the
            // ranges 0..4 and 10..12.
            String[] rangeStrings = failedRowsValue.split(",");
            LongRange[] ranges = new LongRange[rangeStrings.length];
            for (int i = 0; i < ranges.length; i++) {
                String[] numbers = rangeStrings[i].substring(1, rangeStrings[i].length() - 1).split("-");
                long min = Long.parseLong(numbers[0]);
                long max = Long.parseLong(numbers[1]);
                // LongRange includes both bounds and accepts them in either order, so "[5-2]" also
                // covers 2..5.
                ranges[i] = new LongRange(min, max);
            }
            // Rows are numbered from zero in iteration order; with the ranges 0..4 and 10..12,
            // rows 0 to 4 and 10 to 12 fail and row 5 succeeds.
            long i = 0;
            for (DataRow row : inData[0]) {
                boolean failed = false;
                for (LongRange range : ranges) {
                    if (range.containsLong(i)) {
                        failed = true;
                        break;
                    }
                }
                if (failed) {
                    failContainer.addRowToTable(row);
                } else {
                    successContainer.addRowToTable(row);
                }
                i++;
            }
        } else {
            // Column form, e.g. "status:ERR,TIMEOUT": the text before the colon names the column
            // and the rest is a comma list of failing values.
            String[] keyValues = failedRowsValue.split(":");
            String column = keyValues[0];
            String[] values = keyValues[1].split(",");
            List<String> valuesList = Arrays.asList(values);
            int index = inData[0].getDataTableSpec().findColumnIndex(column);
            if (index < 0) {
                throw new InvalidSettingsException(
                    "The column \"" + column + "\" named by FailedRows is not in the input table.");
            }
            for (DataRow row : inData[0]) {
                // Cells are matched by their toString text, exactly and case-sensitively, so a
                // cell showing ERR fails while err succeeds.
                String value = row.getCell(index).toString();
                if (valuesList.contains(value)) {
                    failContainer.addRowToTable(row);
                } else {
                    successContainer.addRowToTable(row);
                }
            }
        }

        // Both containers must be closed before their tables can be taken.
        successContainer.close();
        failContainer.close();

        return new BufferedDataTable[] {successContainer.getTable(), failContainer.getTable()};
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Rows are only routed, never changed, so both outputs carry the input spec unchanged.
        return new DataTableSpec[] {inSpecs[0], inSpecs[0]};
    }

    /**
     * The node keeps no internals, settings or cached state, so these lifecycle hooks stay empty.
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

    }

    @Override
    protected void reset() {
    }

}
