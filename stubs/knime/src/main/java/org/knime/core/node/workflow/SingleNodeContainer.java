/* Stand-in for the host's core: a node that is not a workflow. */
package org.knime.core.node.workflow;

import org.knime.core.node.ExecutionContext;

/** A node that is not a workflow. */
public abstract class SingleNodeContainer extends NodeContainer {

    SingleNodeContainer(final NodeID id) {
        super(id);
    }

    /** @return a new execution context for creating tables on the node's behalf */
    public ExecutionContext createExecutionContext() {
        return new ExecutionContext();
    }
}
