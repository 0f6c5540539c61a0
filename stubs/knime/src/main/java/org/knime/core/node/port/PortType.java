/* Stand-in for the host's core: the type of a node port. */
package org.knime.core.node.port;

/** The type of a node port, given by the class of the objects it carries. */
public final class PortType {

    private final Class<? extends PortObject> m_class;

    public PortType(final Class<? extends PortObject> portObjectClass) { m_class = portObjectClass; }
    public Class<? extends PortObject> getPortObjectClass() { return m_class; }
    @Override
    public boolean equals(final Object o) { return o instanceof PortType t && t.m_class == m_class; }
    @Override
    public int hashCode() { return m_class.hashCode(); }
}
