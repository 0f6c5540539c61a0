/* Stand-in for the host's core: the host's handle on a node model (the model's hooks are not public). */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.workflow.FlowObjectStack;

/** Wraps the model created by a factory and calls its hooks for the node container. */
public final class Node {

    private final NodeFactory<? extends NodeModel> m_factory;

    private final NodeModel m_model;

    public Node(final NodeFactory<? extends NodeModel> factory) {
        m_factory = factory;
        m_model = factory.createNodeModel();
    }

    public NodeFactory<? extends NodeModel> getFactory() {
        return m_factory;
    }

    public NodeModel getNodeModel() {
        return m_model;
    }

    /** @return the number of input tables */
    public int getNrInPorts() {
        return m_model.getNrInPorts();
    }

    /** @return the number of output tables */
    public int getNrOutPorts() {
        return m_model.getNrOutPorts();
    }

    public void saveSettingsTo(final NodeSettingsWO settings) {
        m_model.saveSettingsTo(settings);
    }

    /** Validates, then loads the model settings. */
    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_model.validateSettings(settings);
        m_model.loadValidatedSettingsFrom(settings);
    }

    /**
     * Resets the model, then configures and executes it on the tables with the given incoming variables.
     *
     * @return the output tables
     */
    public BufferedDataTable[] execute(final BufferedDataTable[] inData, final FlowObjectStack incoming,
        final ExecutionContext exec) throws Exception {
        m_model.setWarningMessage(null);
        m_model.setFlowObjectStack(incoming);
        m_model.reset();
        final DataTableSpec[] specs = new DataTableSpec[inData.length];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = inData[i].getDataTableSpec();
        }
        m_model.configure(specs);
        final BufferedDataTable[] out = m_model.execute(inData, exec);
        if (out == null || out.length != getNrOutPorts()) {
            throw new IllegalStateException("Node model returned " + (out == null ? "no" : out.length)
                + " tables, expected " + getNrOutPorts());
        }
        return out;
    }

    /** @return the warning the model set in its last execution, or null */
    public String getWarningMessage() {
        return m_model.getWarningMessage();
    }

    public void saveInternals(final File dir, final ExecutionMonitor exec)
        throws IOException, CanceledExecutionException {
        m_model.saveInternals(dir, exec);
    }

    public void loadInternals(final File dir, final ExecutionMonitor exec)
        throws IOException, CanceledExecutionException {
        m_model.loadInternals(dir, exec);
    }
}
