/*
 * Execution job manager that runs nodes through a cluster. submitJob resolves the selected cluster
 * configuration, wraps the node and its inputs in a ClusterJob with the live settings and
 * observer, and hands it to a shared thread pool. One StatusViewObserver per manager ties things
 * together: every submitted job reports to it, each status view registers with it, new submissions
 * and view resets stop its monitoring, and its state is saved to and restored from
 * statusobserver.xml in the internals directory. Disconnecting and reconnecting jobs is not
 * supported.
 */
package org.knime.cluster.jobmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.knime.cluster.ClusterConfigurationRO;
import org.knime.cluster.status.StatusView;
import org.knime.cluster.status.StatusViewObserver;
import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NodeView;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeExecutionJob;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.NodeExecutionJobManagerPanel;
import org.knime.core.node.workflow.NodeExecutionJobReconnectException;
import org.knime.core.util.ThreadUtils;

public class ClusterJobManager implements NodeExecutionJobManager {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterJobManager.class);

	/**
	 * Shared by every job this manager submits and every view it creates.
	 */
	private final StatusViewObserver m_observer = new StatusViewObserver();

	/**
	 * Without this handler, a Throwable escaping a submission thread would reach only the thread
	 * group's default handler and never the node logger.
	 */
	private static final Thread.UncaughtExceptionHandler SUBMISSION_EXCEPTION_HANDLER =
			new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(final Thread t, final Throwable e) {
			LOGGER.error("Uncaught \"" + e.getClass().getSimpleName() + "\" in cluster submission thread: "
					+ e.getMessage(), e);
		}
	};

	/**
	 * Static, so one pool serves all manager instances. A cached pool starts threads on demand,
	 * has no upper limit and reuses idle ones. ClusterJob.mainExecute also passes this executor to
	 * ClusterExecutor.execute.
	 */
	protected static final ExecutorService EXECUTOR = ThreadUtils.executorServiceWithContext(
			Executors.newCachedThreadPool(new ThreadFactory() {
		// One counter for the whole pool, giving thread names Cluster-Submission-1,
		// Cluster-Submission-2 and so on.
		private final AtomicInteger m_counter = new AtomicInteger();
		@Override
		public Thread newThread(final Runnable r) {
			Thread t = new Thread(r, "Cluster-Submission-" + m_counter.incrementAndGet());
			t.setUncaughtExceptionHandler(SUBMISSION_EXCEPTION_HANDLER);
			return t;
		}
	}));

	private ClusterJobSettings m_settings = new ClusterJobSettings();

	@Override
	public NodeExecutionJob submitJob(final NodeContainer node, final PortObject[] inputData) {
		// Stops monitoring of the previous run before the same observer is handed to the new job.
		m_observer.stopMonitoring();

		//read configuration
		ClusterConfigurationRO configuration = m_settings.getClusterConfiguration();
		// The job receives this manager's settings object itself, not a snapshot.
		ClusterJob job = new ClusterJob(node, inputData, configuration, m_settings, m_observer);
		EXECUTOR.submit(job);

		LOGGER.debug("Job started");

		return job;
	}

	@Override
	public NodeExecutionJobManagerPanel getSettingsPanelComponent(final NodeContainer.NodeContainerSettings.SplitType nodeSplitType) {
		return new ClusterJobManagerPanel(nodeSplitType);
	}

	@Override
	public String getID() {
		// Same ID string as ClusterJobManagerFactory.getID returns.
		return "org.knime.cluster.labs";
	}

	@Override
	public URL getIcon() {
		return getClass().getResource("cluster16x16.png");
	}

	@Override
	public boolean canDisconnect(final NodeExecutionJob job) {
		// Because disconnecting is refused, the reconnect and disconnect methods below have empty
		// bodies, and loadFromReconnectSettings returns null.
		return false;
	}

	@Override
	public void saveReconnectSettings(final NodeExecutionJob job, final NodeSettingsWO settings) {
		//not supported
	}

	@Override
	public NodeExecutionJob loadFromReconnectSettings(final NodeSettingsRO settings, final PortObject[] inports,
	        final NodeContainer nc) throws InvalidSettingsException, NodeExecutionJobReconnectException {
		//not supported
		return null;
	}

	@Override
	public void disconnect(final NodeExecutionJob job) {
		//Not supported
	}

	@Override
	public void save(final NodeSettingsWO settings) {
		try {
			// The interface method declares no exception, so a failed save is only logged.
			m_settings.save(settings);
		} catch (InvalidSettingsException e) {
			LOGGER.error(e.toString(), e);
		}
	}

	@Override
	public void load(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_settings.load(settings);
	}

	@Override
	public PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final PortObjectSpec[] nodeModelOutSpecs)
	        throws InvalidSettingsException {
		//no change in PortObjectSpecs
		return nodeModelOutSpecs;
	}

	@Override
	public boolean hasView() {
		return true;
	}

	@Override
	public NodeView<NodeModel> getView(final NodeContainer nc) {
		// Each call makes a new view; all of them register with the one shared observer.
		StatusView view = new StatusView(m_observer);
		m_observer.registerView(view);

		return view;
	}

	@Override
	public String getViewName(final NodeContainer nc) {
		return m_settings.getClusterConfiguration().getIntegrationName() + " - Status";
	}

	@Override
	public void resetAllViews() {
		m_observer.stopMonitoring();
	}

	@Override
	public void closeAllViews() {
		//do nothing
	}

	@Override
	public boolean canSaveInternals() {
		return true;
	}

	@Override
	public void saveInternals(final ReferencedFile directory) throws IOException {
		// The file name here must match the one loadInternals opens. If the file is missing there,
		// FileInputStream throws FileNotFoundException, which is an IOException.
		NodeSettings settings = new NodeSettings("StatusObserver");
		m_observer.save(settings);

		File file = new File(directory.getFile(), "statusobserver.xml");
		try (OutputStream os = new FileOutputStream(file)) {
			settings.saveToXML(os);
		}
	}

	@Override
	public void loadInternals(final ReferencedFile directory) throws IOException {
		File file = new File(directory.getFile(), "statusobserver.xml");
		try (InputStream is = new FileInputStream(file)) {
			NodeSettingsRO settings = NodeSettings.loadFromXML(is);
			m_observer.load(settings);
		}
	}
}
