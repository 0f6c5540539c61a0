/* Stand-in for the host's core: the id of a node, its parent's id plus an index ("0:1:3"). */
package org.knime.core.node.workflow;

import java.util.Objects;

/** The id of a node: the id of the workflow holding it and its index there. */
public final class NodeID {

    private final NodeID m_prefix;

    private final int m_index;

    NodeID(final NodeID prefix, final int index) {
        m_prefix = prefix;
        m_index = index;
    }

    /** @return the index of the node in its workflow */
    public int getIndex() {
        return m_index;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NodeID id && id.m_index == m_index && Objects.equals(id.m_prefix, m_prefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_prefix, m_index);
    }

    @Override
    public String toString() {
        return m_prefix == null ? Integer.toString(m_index) : m_prefix + ":" + m_index;
    }
}
