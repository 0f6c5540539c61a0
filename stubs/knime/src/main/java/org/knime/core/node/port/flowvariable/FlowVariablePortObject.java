/* Stand-in for the host's core: what the flow-variable port carries. */
package org.knime.core.node.port.flowvariable;

import org.knime.core.node.port.PortObject;

/** The object of the flow-variable port (the variables themselves travel with the node). */
public final class FlowVariablePortObject implements PortObject {

    public static final FlowVariablePortObject INSTANCE = new FlowVariablePortObject();

    private FlowVariablePortObject() {
    }

    @Override
    public FlowVariablePortObjectSpec getSpec() { return FlowVariablePortObjectSpec.INSTANCE; }
}
