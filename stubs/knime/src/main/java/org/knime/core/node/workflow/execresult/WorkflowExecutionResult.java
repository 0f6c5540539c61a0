/* Stand-in for the host's core: the type of a workflow's execution result (no nested workflows here). */
package org.knime.core.node.workflow.execresult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.knime.core.node.workflow.NodeID;

/** The execution results of the nodes of a workflow, by node id. */
public final class WorkflowExecutionResult extends NodeContainerExecutionResult {

    private final Map<NodeID, NodeContainerExecutionResult> m_results = new LinkedHashMap<>();

    /** @param id the id of the workflow */
    public WorkflowExecutionResult(final NodeID id) {
    }

    public void addNodeExecutionResult(final NodeID id, final NodeContainerExecutionResult result) {
        m_results.put(id, result);
    }

    public Map<NodeID, NodeContainerExecutionResult> getExecutionResultMap() {
        return m_results;
    }
}
