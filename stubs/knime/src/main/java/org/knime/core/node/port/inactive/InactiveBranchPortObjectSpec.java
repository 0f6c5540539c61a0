/* Stand-in for the host's core: spec of a port on an inactive branch. */
package org.knime.core.node.port.inactive;

import org.knime.core.node.port.PortObjectSpec;

/** The spec of a port on an inactive branch. */
public final class InactiveBranchPortObjectSpec implements PortObjectSpec {

    public static final InactiveBranchPortObjectSpec INSTANCE = new InactiveBranchPortObjectSpec();

    private InactiveBranchPortObjectSpec() {
    }
}
