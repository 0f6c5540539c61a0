package example;

import java.io.File;

import javax.swing.JFrame;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * Reopens the status view of the node of a flow folder from the job manager's saved internals.
 */
final class View {

    private View() {
    }

    /** Shows the status view saved in FLOW and blocks until its window is closed. */
    static void open(final File flow) throws Exception {
        final NodeExecutionJobManager manager = Flow.loadManager(flow, true);
        manager.loadInternals(new ReferencedFile(flow));
        final WorkflowManager project =
            WorkflowManager.ROOT.createAndAddProject(flow.getName(), new WorkflowCreationHelper());
        final NativeNodeContainer node = Flow.addNode(project, Flow.readTable(flow), manager);
        final JFrame frame = manager.getView(node).openViewInFrame(manager.getViewName(node));
        while (frame.isDisplayable()) {
            Thread.sleep(200);
        }
        WorkflowManager.ROOT.removeProject(project.getID());
    }
}
