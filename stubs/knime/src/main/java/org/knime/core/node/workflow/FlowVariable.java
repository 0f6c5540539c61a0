/* Stand-in for the host's core: a string flow variable. */
package org.knime.core.node.workflow;

/** A named string variable passed from node to node. */
public final class FlowVariable {

    private final String m_name;

    private final String m_value;

    public FlowVariable(final String name, final String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getStringValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_name + "=" + m_value;
    }
}
