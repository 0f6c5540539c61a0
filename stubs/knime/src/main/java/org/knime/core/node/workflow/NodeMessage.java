/* Stand-in for the host's core: a node's message (warning or error). */
package org.knime.core.node.workflow;

/** A message of a node; type RESET means no message. */
public final class NodeMessage {

    /** The kind of message. */
    public enum Type {
        RESET, WARNING, ERROR
    }

    private final Type m_type;

    private final String m_message;

    public NodeMessage(final Type type, final String message) {
        m_type = type;
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }

    public Type getMessageType() {
        return m_type;
    }

    @Override
    public String toString() {
        return m_type + ": " + m_message;
    }
}
