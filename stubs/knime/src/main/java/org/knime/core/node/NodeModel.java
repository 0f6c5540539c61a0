/* Stand-in for the host's core: the base class of a node's model, run by the host through a Node. */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.workflow.FlowObjectStack;
import org.knime.core.node.workflow.FlowVariable;

/** The model of a node: its settings, its computation and its internals. */
public abstract class NodeModel {

    private final int m_nrIn;

    private final int m_nrOut;

    private volatile FlowObjectStack m_flowStack;

    private volatile String m_warning;

    /**
     * @param nrInDataPorts number of input tables
     * @param nrOutDataPorts number of output tables
     */
    protected NodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
        m_nrIn = nrInDataPorts;
        m_nrOut = nrOutDataPorts;
    }

    /** Computes the output tables; the default has no computation and fails. */
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {
        throw new IllegalStateException("Node model " + getClass().getName() + " does not implement execute");
    }

    /** @return the output specs, by default unknown (null) */
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        return new DataTableSpec[m_nrOut];
    }

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void reset();

    /** @return the flow variables visible to the node (its incoming stack), by name */
    protected final Map<String, FlowVariable> getAvailableFlowVariables() {
        final FlowObjectStack stack = m_flowStack;
        return stack == null ? Map.of() : stack.getAvailableFlowVariables();
    }

    /** Sets a warning shown as the node's message after execution. */
    protected final void setWarningMessage(final String warning) {
        m_warning = warning;
    }

    final String getWarningMessage() {
        return m_warning;
    }

    final void setFlowObjectStack(final FlowObjectStack stack) {
        m_flowStack = stack;
    }

    final int getNrInPorts() {
        return m_nrIn;
    }

    final int getNrOutPorts() {
        return m_nrOut;
    }
}
