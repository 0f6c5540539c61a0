/* Stand-in for the host's core: the type of a component's execution result (no components here). */
package org.knime.core.node.workflow.execresult;

import org.knime.core.node.workflow.NodeID;

/** The execution result of a component: that of its inner workflow. */
public final class SubnodeContainerExecutionResult extends NodeContainerExecutionResult {

    private WorkflowExecutionResult m_workflowResult;

    /** @param id the id of the component */
    public SubnodeContainerExecutionResult(final NodeID id) {
    }

    public void setWorkflowExecutionResult(final WorkflowExecutionResult result) {
        m_workflowResult = result;
    }

    public WorkflowExecutionResult getWorkflowExecutionResult() {
        return m_workflowResult;
    }
}
