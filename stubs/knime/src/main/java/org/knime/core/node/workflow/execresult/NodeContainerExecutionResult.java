/* Stand-in for the host's core: what an execution of a node container produced. */
package org.knime.core.node.workflow.execresult;

import org.knime.core.node.workflow.NodeMessage;

/** The outcome of executing a node container: success and message. */
public abstract class NodeContainerExecutionResult implements NodeContainerExecutionStatus {

    private boolean m_success;

    private NodeMessage m_message;

    public void setSuccess(final boolean success) {
        m_success = success;
    }

    @Override
    public boolean isSuccess() {
        return m_success;
    }

    public void setMessage(final NodeMessage message) {
        m_message = message;
    }

    public NodeMessage getNodeMessage() {
        return m_message;
    }
}
