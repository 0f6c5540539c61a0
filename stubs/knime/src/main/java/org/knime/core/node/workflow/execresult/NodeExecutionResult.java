/* Stand-in for the host's core: a node's outputs, internals, warning and flow variables after execution. */
package org.knime.core.node.workflow.execresult;

import java.util.List;
import java.util.Optional;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/** A node's outputs (index 0 = flow-variable port), internals, warning and outgoing flow variables. */
public final class NodeExecutionResult {

    private PortObject[] m_portObjects;

    private PortObjectSpec[] m_specs;

    private PortObject[] m_internalObjects;

    private ReferencedFile m_internDir;

    private String m_warning;

    private List<FlowVariable> m_flowVariables;

    public void setPortObjects(final PortObject[] portObjects) {
        m_portObjects = portObjects;
    }

    public PortObject[] getPortObjects() {
        return m_portObjects;
    }

    public PortObject getPortObject(final int index) {
        return m_portObjects[index];
    }

    public void setPortObjectSpecs(final PortObjectSpec[] specs) {
        m_specs = specs;
    }

    public void setInternalHeldPortObjects(final PortObject[] objects) {
        m_internalObjects = objects;
    }

    public PortObject[] getInternalHeldPortObjects() {
        return m_internalObjects;
    }

    /** @param dir the folder holding the model's saved internals, or null */
    public void setNodeInternDir(final ReferencedFile dir) {
        m_internDir = dir;
    }

    public ReferencedFile getNodeInternDirectory() {
        return m_internDir;
    }

    public String getWarningMessage() {
        return m_warning;
    }

    public void setWarningMessage(final String warning) {
        m_warning = warning;
    }

    public Optional<List<FlowVariable>> getFlowVariables() {
        return Optional.ofNullable(m_flowVariables);
    }

    public void setFlowVariables(final List<FlowVariable> flowVariables) {
        m_flowVariables = flowVariables;
    }
}
