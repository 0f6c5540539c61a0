/* Stand-in for the host's core: what a port carries. */
package org.knime.core.node.port;

/** What a node port carries. */
public interface PortObject {

    PortObjectSpec getSpec();
}
