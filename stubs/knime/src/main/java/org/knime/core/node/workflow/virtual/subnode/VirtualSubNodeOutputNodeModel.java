/* Stand-in for the host's core: the type of a component's output node model (no components here). */
package org.knime.core.node.workflow.virtual.subnode;

import org.knime.core.node.NodeModel;

/** The model of a component's output node; there are no instances in the stand-in. */
public abstract class VirtualSubNodeOutputNodeModel extends NodeModel {

    private VirtualSubNodeOutputNodeModel() {
        super(0, 0);
    }
}
