/* Stand-in for the host's core: marks the spec of what a port carries. */
package org.knime.core.node.port;

/** The spec (description) of what a port carries. */
public interface PortObjectSpec {
}
