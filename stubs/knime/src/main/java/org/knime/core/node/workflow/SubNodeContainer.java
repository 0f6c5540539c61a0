/* Stand-in for the host's core: the type of a component; components are not supported by the stand-in. */
package org.knime.core.node.workflow;

/** A component (a node holding a workflow); there are no instances in the stand-in. */
public abstract class SubNodeContainer extends SingleNodeContainer {

    private SubNodeContainer() {
        super(null);
    }

    public abstract WorkflowManager getWorkflowManager();

    public abstract NodeID getVirtualInNodeID();

    public abstract NodeID getVirtualOutNodeID();
}
