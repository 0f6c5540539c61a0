/* Stand-in for the host's core: what a port on an inactive branch carries. */
package org.knime.core.node.port.inactive;

import org.knime.core.node.port.PortObject;

/** The object of a port on an inactive branch. */
public final class InactiveBranchPortObject implements PortObject {

    public static final InactiveBranchPortObject INSTANCE = new InactiveBranchPortObject();

    private InactiveBranchPortObject() {
    }

    @Override
    public InactiveBranchPortObjectSpec getSpec() { return InactiveBranchPortObjectSpec.INSTANCE; }
}
