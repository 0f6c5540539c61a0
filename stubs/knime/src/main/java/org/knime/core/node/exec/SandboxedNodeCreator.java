/* Stand-in for the host's core: copies a node with its inputs into a project of its own and a workflow folder. */
package org.knime.core.node.exec;

import java.io.File;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.execresult.NativeNodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;

/**
 * Creates a sandbox for a node: a project under a parent workflow holding a copy of the node (factory, model
 * settings, incoming flow variables) with the given inputs, saved into the local workflow folder.
 */
public final class SandboxedNodeCreator {

    private final NodeContainer m_nc;

    private final PortObject[] m_inData;

    private final WorkflowManager m_parent;

    private File m_workflowDir;

    private boolean m_copyData;

    /**
     * @param nc the node to copy
     * @param inData its inputs (index 0 the flow-variable port)
     * @param parent the workflow to create the sandbox project in
     */
    public SandboxedNodeCreator(final NodeContainer nc, final PortObject[] inData, final WorkflowManager parent) {
        m_nc = nc;
        m_inData = inData;
        m_parent = parent;
    }

    /** @param dir the folder the sandbox is saved to */
    public void setLocalWorkflowDir(final File dir) {
        m_workflowDir = dir;
    }

    /** @param copyData whether the copy gets the input data (without it, it has no inputs) */
    public void setCopyData(final boolean copyData) {
        m_copyData = copyData;
    }

    /** Creates the sandbox project and saves it into the local workflow folder. */
    public SandboxedNode createSandbox(final ExecutionMonitor exec) throws Exception {
        if (m_workflowDir == null) {
            throw new IllegalStateException("No local workflow folder set");
        }
        final WorkflowManager project =
            m_parent.createAndAddProject("Sandbox of " + m_nc.getID(), new WorkflowCreationHelper());
        try {
            final NodeID id = project.copyNode(m_nc, m_copyData ? m_inData : null);
            exec.setMessage("Saving sandbox");
            project.save(m_workflowDir, exec);
            exec.setProgress(1.0);
            return new SandboxedNode(project, id);
        } catch (Exception e) {
            m_parent.removeProject(project.getID());
            throw e;
        }
    }

    /**
     * Tables are held in memory here, so the result's tables need no copying into the target node; this only checks
     * that the result fits the target's outputs.
     *
     * @throws IllegalArgumentException if a native result's output count differs from the target's
     */
    public static void copyExistingTablesIntoSandboxContainer(final NodeContainerExecutionResult result,
        final NodeContainer source, final NodeContainer target, final ExecutionMonitor exec,
        final boolean copyDataIntoNewContext) {
        if (result instanceof NativeNodeContainerExecutionResult nr && nr.getNodeExecutionResult() != null
            && nr.getNodeExecutionResult().getPortObjects() != null
            && nr.getNodeExecutionResult().getPortObjects().length != target.getNrOutPorts()) {
            throw new IllegalArgumentException("The result of " + source.getID() + " has "
                + nr.getNodeExecutionResult().getPortObjects().length + " outputs, " + target.getID() + " has "
                + target.getNrOutPorts());
        }
    }

    /** The sandbox project; closing removes it. */
    public final class SandboxedNode implements AutoCloseable {

        private final WorkflowManager m_project;

        private final NodeID m_id;

        private SandboxedNode(final WorkflowManager project, final NodeID id) {
            m_project = project;
            m_id = id;
        }

        /** @return the node copy as the given type */
        public <T> T getSandboxNode(final Class<T> type) {
            return m_project.getNodeContainer(m_id, type, true);
        }

        @Override
        public void close() {
            m_parent.removeProject(m_project.getID());
        }
    }
}
