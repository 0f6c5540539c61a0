/* Stand-in for the host's core: the common part of nodes and workflows (id, ports, state, message). */
package org.knime.core.node.workflow;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;

/** A node or a workflow in a workflow: its id, ports, state, message and flow variables. */
public abstract class NodeContainer {

    /** The execution state. */
    public enum State {
        IDLE, CONFIGURED, EXECUTING, EXECUTED
    }

    /** Settings of a node container; here only the split type offered to job managers. */
    public static final class NodeContainerSettings {

        /** Whether a job manager may split the node's execution. */
        public enum SplitType {
            USER, DISALLOWED
        }

        private NodeContainerSettings() {
        }
    }

    /** An output port: its type and what it holds (null before execution). */
    public static final class NodeOutPort {

        private final PortType m_type;

        private final PortObject m_object;

        NodeOutPort(final PortType type, final PortObject object) {
            m_type = type;
            m_object = object;
        }

        public PortType getPortType() {
            return m_type;
        }

        public PortObject getPortObject() {
            return m_object;
        }
    }

    private final NodeID m_id;

    private volatile State m_state = State.IDLE;

    private volatile NodeMessage m_message = new NodeMessage(NodeMessage.Type.RESET, "");

    NodeContainer(final NodeID id) {
        m_id = id;
    }

    public NodeID getID() {
        return m_id;
    }

    /** @return the number of input ports, the flow-variable port 0 included */
    public abstract int getNrInPorts();

    /** @return the number of output ports, the flow-variable port 0 included */
    public abstract int getNrOutPorts();

    public abstract NodeOutPort getOutPort(int index);

    public State getState() {
        return m_state;
    }

    void setState(final State state) {
        m_state = state;
    }

    public NodeMessage getNodeMessage() {
        return m_message;
    }

    public void setNodeMessage(final NodeMessage message) {
        m_message = message;
    }

    /** @return the node's outgoing flow variables */
    public abstract FlowObjectStack getFlowObjectStack();

    /** @return the node's outputs, message and flow variables as an execution result */
    public abstract NodeContainerExecutionResult createExecutionResult(ExecutionMonitor exec);

    /** Takes over outputs, flow variables and messages of an execution result; problems go to loadResult. */
    public abstract void loadExecutionResult(NodeContainerExecutionResult result, ExecutionMonitor exec,
        WorkflowPersistor.LoadResult loadResult);

    /** Ends an execution: executed, or failed with the given error (null keeps an error set, else a default). */
    void executionEnded(final boolean success, final String error) {
        if (!success && error != null) {
            setNodeMessage(new NodeMessage(NodeMessage.Type.ERROR, error));
        } else if (!success && m_message.getMessageType() != NodeMessage.Type.ERROR) {
            setNodeMessage(new NodeMessage(NodeMessage.Type.ERROR, "Execute failed"));
        }
        setState(success ? State.EXECUTED : State.CONFIGURED);
    }

    static String messageOf(final Throwable t) {
        final String m = t.getMessage();
        return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
    }
}
