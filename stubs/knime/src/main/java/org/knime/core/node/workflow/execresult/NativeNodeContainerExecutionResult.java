/* Stand-in for the host's core: what an execution of a native node produced. */
package org.knime.core.node.workflow.execresult;

/** The outcome of executing a native node; the node's part is the {@link NodeExecutionResult}. */
public final class NativeNodeContainerExecutionResult extends NodeContainerExecutionResult {

    private NodeExecutionResult m_nodeResult;

    public NodeExecutionResult getNodeExecutionResult() {
        return m_nodeResult;
    }

    public void setNodeExecutionResult(final NodeExecutionResult result) {
        m_nodeResult = result;
    }
}
