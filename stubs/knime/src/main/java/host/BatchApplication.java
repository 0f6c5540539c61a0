/* Stand-in for the host's batch application: executes the nodes of a saved workflow folder and saves it back. */
package host;

import java.io.File;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeMessage;
import org.knime.core.node.workflow.WorkflowLoadHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.WorkflowPersistor;

/**
 * Run by the launcher {@code stubs/knime/knime}: {@code [-nosplash] [--launcher.suppressErrors] [-application ID]
 * -data <workspace> -workflowDir=<folder>}. Logs to {@code <workspace>/.metadata/knime/knime.log}, loads the
 * folder, executes its nodes in-process, prints one line per node and saves the folder back. Exit code 0 if all
 * nodes executed, 4 if one failed, 2 for bad arguments or an unreadable folder.
 */
public final class BatchApplication {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(BatchApplication.class);

    private BatchApplication() {
    }

    public static void main(final String[] args) throws Exception {
        File workspace = null;
        File workflowDir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-data") && i + 1 < args.length) {
                workspace = new File(args[++i]);
            } else if (args[i].startsWith("-workflowDir=")) {
                workflowDir = new File(args[i].substring("-workflowDir=".length()));
            } else if (args[i].equals("-application") && i + 1 < args.length) {
                i++;
            } else if (!args[i].equals("-nosplash") && !args[i].equals("--launcher.suppressErrors")) {
                System.err.println("Ignoring argument " + args[i]);
            }
        }
        if (workflowDir == null) {
            System.err.println("Usage: -data <workspace> -workflowDir=<folder>");
            System.exit(2);
        }
        if (workspace != null) {
            NodeLogger.setLogFile(new File(workspace, ".metadata/knime/knime.log"));
        }
        LOGGER.info("Loading workflow " + workflowDir);
        final ExecutionMonitor exec = new ExecutionMonitor();
        final WorkflowPersistor.WorkflowLoadResult loaded;
        try {
            loaded = WorkflowManager.ROOT.load(workflowDir, exec, new WorkflowLoadHelper(workflowDir), true);
        } catch (Exception e) {
            LOGGER.error("Could not load workflow " + workflowDir + ": " + e.getMessage(), e);
            System.err.println("Could not load workflow " + workflowDir + ": " + e.getMessage());
            System.exit(2);
            return;
        }
        if (loaded.hasErrors()) {
            LOGGER.error(loaded.getFilteredError("", WorkflowPersistor.LoadResultEntry.LoadResultEntryType.Error));
        }
        final WorkflowManager wfm = loaded.getWorkflowManager();
        boolean allExecuted = !loaded.hasErrors();
        for (final NodeContainer nc : wfm.getNodeContainers()) {
            LOGGER.info("Executing node " + nc.getID());
            final boolean executed = wfm.executeAndWait(nc.getID());
            allExecuted &= executed;
            final NodeMessage m = nc.getNodeMessage();
            System.out.println("Node " + nc.getID() + " " + nc.getState()
                + (m.getMessageType() == NodeMessage.Type.RESET ? "" : " (" + m + ")"));
            LOGGER.info("Node " + nc.getID() + " is " + nc.getState());
        }
        wfm.save(workflowDir, exec);
        LOGGER.info("Saved workflow " + workflowDir);
        System.exit(allExecuted ? 0 : 4);
    }
}
