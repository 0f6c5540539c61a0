/* Stand-in for the host's core: spec of the flow-variable port. */
package org.knime.core.node.port.flowvariable;

import org.knime.core.node.port.PortObjectSpec;

/** The spec of the flow-variable port. */
public final class FlowVariablePortObjectSpec implements PortObjectSpec {

    public static final FlowVariablePortObjectSpec INSTANCE = new FlowVariablePortObjectSpec();

    private FlowVariablePortObjectSpec() {
    }
}
