/* Stand-in for the host's core: a node's execution run by a job manager. */
package org.knime.core.node.workflow;

import java.util.concurrent.CountDownLatch;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionStatus;

/**
 * A node's execution as a job: {@link #run()} calls beforeExecute, mainExecute and (always) afterExecute, then
 * the node ends executed if the status is a success, else failed.
 */
public abstract class NodeExecutionJob implements Runnable {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(NodeExecutionJob.class);

    private final NodeContainer m_nc;

    private final CountDownLatch m_ended = new CountDownLatch(1);

    /**
     * @param nc the node to execute
     * @param data its inputs (flow-variable port object at index 0)
     */
    protected NodeExecutionJob(final NodeContainer nc, final PortObject[] data) {
        m_nc = nc;
    }

    protected abstract boolean isReConnecting();

    protected abstract void beforeExecute();

    protected abstract NodeContainerExecutionStatus mainExecute();

    protected abstract void afterExecute();

    /** @return whether the cancel request succeeded */
    protected abstract boolean cancel();

    @Override
    public final void run() {
        NodeContainerExecutionStatus status = NodeContainerExecutionStatus.FAILURE;
        String error = null;
        try {
            beforeExecute();
            status = mainExecute();
        } catch (Throwable t) {
            LOGGER.error("Execute failed: " + NodeContainer.messageOf(t), t);
            error = NodeContainer.messageOf(t);
        }
        try {
            afterExecute();
        } catch (Throwable t) {
            LOGGER.error("Cleanup after execution failed: " + NodeContainer.messageOf(t), t);
        }
        try {
            m_nc.executionEnded(error == null && status != null && status.isSuccess(), error);
        } finally {
            m_ended.countDown();
        }
    }

    void awaitEnd() throws InterruptedException {
        m_ended.await();
    }
}
