/*
 * Runs one flow folder's Failed Rows Splitter through its saved job manager inside a temporary
 * project, and prints the outputs and the FailedRows variable. A daemon thread reads standard
 * input and cancels the node while the shared running flag is set. A second splitter is then run
 * in-process, fed the first node's flow variables, to show how FailedRows splits the same input.
 * The status view frame and the project are removed in a finally block, even when execution
 * throws.
 */
package example;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataRow;
import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * Executes the node of a flow folder through the Cluster Executor, with its status view open, and then a second
 * Failed Rows Splitter in-process with the first node's flow variables.
 */
final class Execute {

    /**
     * Written by the main thread and read by the cancel thread. Volatile makes the flag's changes
     * visible across the two threads, so keys typed before or after execution cancel nothing.
     */
    private static volatile boolean running;

    private Execute() {
    }

    /** Runs FLOW's node, prints its results and saves the job manager's internals into FLOW. */
    static void run(final File flow) throws Exception {
        final BufferedDataTable input = Flow.readTable(flow);
        // Saved settings are required, so a folder that was never configured fails here with a
        // hint to run configure.
        final NodeExecutionJobManager manager = Flow.loadManager(flow, true);
        final WorkflowManager project =
            WorkflowManager.ROOT.createAndAddProject(flow.getName(), new WorkflowCreationHelper());
        JFrame view = null;
        try {
            final NativeNodeContainer node = Flow.addNode(project, input, manager);
            // The frame is opened before execution, so the view shows the jobs while they run.
            view = manager.getView(node).openViewInFrame(manager.getViewName(node));
            final Thread canceller = new Thread(() -> {
                try {
                    // read returns one byte at a time. Each byte read while running sends one
                    // cancel request, so typing x then Enter sends two. At end of input read
                    // returns -1 and the loop stops.
                    while (System.in.read() >= 0) {
                        if (running) {
                            System.out.println("Cancelling...");
                            project.cancelExecution(node.getID());
                        }
                    }
                } catch (IOException e) {
                    // no more input: nothing to cancel with
                }
            }, "Cancel on Enter");
            // As a daemon, the thread blocked in read does not keep the JVM alive.
            canceller.setDaemon(true);
            canceller.start();
            System.out.println("Executing " + flow + " through " + manager.getViewName(node) + "; Enter cancels.");
            running = true;
            try {
                // The flag is cleared in finally, so a throwing execution also disables
                // cancellation.
                project.executeAndWait(node.getID());
            } finally {
                running = false;
            }
            System.out.println("State: " + node.getState());
            // Data outputs are on ports 1 and 2, because port 0 is the flow variable port.
            print("Output 1 (kept rows)", node, 1);
            print("Output 2 (failed rows)", node, 2);
            // An empty message text prints as none.
            System.out.println("Message: " + (node.getNodeMessage().getMessage().isEmpty() ? "none"
                : node.getNodeMessage()));
            final FlowVariable failedRows = node.getFlowObjectStack().getAvailableFlowVariables().get("FailedRows");
            System.out.println("FailedRows: " + (failedRows == null ? "none" : failedRows.getStringValue()));

            // A null job manager runs this node in the default in-process way.
            final NativeNodeContainer splitter = Flow.addNode(project, input, null);
            // Connects the first node's flow variable port 0 to the splitter's port 0, so the
            // splitter receives FailedRows.
            project.addConnection(node.getID(), 0, splitter.getID(), 0);
            project.executeAndWait(splitter.getID());
            System.out.println("Failed Rows Splitter on the input (" + splitter.getState() + "):");
            print("Output 1 (kept rows)", splitter, 1);
            print("Output 2 (failed rows)", splitter, 2);
            // Writes the manager's internals into the flow folder, where View.open later reloads
            // the status view.
            manager.saveInternals(new ReferencedFile(flow));
        } finally {
            if (view != null) {
                // The frame is disposed on the event thread, and the call waits for that to finish
                // before the project is removed.
                SwingUtilities.invokeAndWait(view::dispose);
            }
            WorkflowManager.ROOT.removeProject(project.getID());
        }
    }

    private static void print(final String title, final NativeNodeContainer node, final int port) {
        // The port object is null when the node did not produce that output, for example after a
        // failed or cancelled execution.
        final BufferedDataTable table = (BufferedDataTable)node.getOutPort(port).getPortObject();
        System.out.println(title + ": " + (table == null ? "none" : table.size() + " rows"));
        if (table == null) {
            return;
        }
        for (final DataRow row : table) {
            final StringBuilder line = new StringBuilder("  " + row.getKey());
            for (int i = 0; i < row.getNumCells(); i++) {
                // Cells follow the key after ": " and are separated by ", ". For example, a row
                // Row0 with cells a and b prints as "  Row0: a, b".
                line.append(i == 0 ? ": " : ", ").append(row.getCell(i));
            }
            System.out.println(line);
        }
    }
}
