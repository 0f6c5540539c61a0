package org.knime.cluster.jobmanager;

import java.io.IOException;

import org.knime.cluster.ClusterConfigurationRO;
import org.knime.cluster.ClusterExecutor;
import org.knime.cluster.StatusObserver;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeExecutionJob;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionStatus;

/**
 * {@link NodeExecutionJob} implementation for distributed execution of a node via a cluster
 *
 */
public class ClusterJob extends NodeExecutionJob {
	private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterJob.class);

	private final ClusterConfigurationRO m_configuration;
	private final ClusterJobSettings m_settings;
	private final ClusterExecutor m_clusterExecutor;

	/**
	 * Set only by afterExecute. Once true, cancel reports success without asking the cluster
	 * executor.
	 */
	private boolean m_finished;

	/**
	 * Creates a new {@link NodeExecutionJob} for execution by the cluster job manager
	 * @param node the node to start the job for
	 * @param inputData the input data
	 * @param configuration the cluster configuration
	 * @param settings the settings for the job
	 * @param observer the status observer for notifications about status updates during execution
	 */
	public ClusterJob(final NodeContainer node, final PortObject[] inputData, final ClusterConfigurationRO configuration,
			final ClusterJobSettings settings, final StatusObserver observer) {
		super(node, inputData);
		m_configuration = configuration;
		m_settings = settings;
		m_clusterExecutor = new ClusterExecutor(node, inputData, m_configuration, m_settings, observer);
		m_finished = false;
	}

	@Override
	protected boolean isReConnecting() {
		// Reconnecting is never supported, in line with ClusterJobManager.canDisconnect always
		// returning false.
		return false;
	}

	@Override
	protected void beforeExecute() {
		LOGGER.debug("Before execute called");
		m_clusterExecutor.prepareExecution();
	}

	@Override
	protected NodeContainerExecutionStatus mainExecute() {
		LOGGER.debug("Main execute called");
		try {
			// Runs on the shared static pool of ClusterJobManager, the same pool that runs this
			// job.
			return m_clusterExecutor.execute(ClusterJobManager.EXECUTOR);
		} catch (CanceledExecutionException e) {
			// A canceled execution is reported as failure without logging
		} catch (IOException e) {
			LOGGER.error(e);
		}
		// Cancellation and I/O errors both end here, so the node is marked failed in either case.
		return NodeContainerExecutionStatus.FAILURE;
	}

	@Override
	protected void afterExecute() {
		LOGGER.debug("After execute called");
		m_clusterExecutor.cleanup();
		m_finished = true;
	}

	@Override
	protected boolean cancel() {
		// After afterExecute has cleaned up there is nothing left to cancel, so success is
		// reported.
		return m_finished ? true : m_clusterExecutor.cancel();
	}

}
