package org.knime.cluster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.ssh.FileTransferService;
import org.knime.cluster.status.ObserveableCommandExecutor;
import org.knime.cluster.util.JobStatus;
import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.exec.SandboxedNodeCreator;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.NodeMessage;
import org.knime.core.node.workflow.SubNodeContainer;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowLoadHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.WorkflowPersistor;
import org.knime.core.node.workflow.execresult.NativeNodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeExecutionResult;
import org.knime.core.node.workflow.execresult.WorkflowExecutionResult;
import org.knime.core.util.FileUtil;

/**
 * Represents a {@link NodeContainer} that is executed on the cluster
 */
public class ClusterJob implements Callable<ClusterJob> {

	private static final String TEMP_WORKFLOW_NAME = "Temp Cluster Workflow";

	private static final String SCRIPT_FILE = "runWorkflow";

	private static final int TIME_BETWEEN_STATUS_CHECKS = 5000;
	private static final boolean DO_CLEANUP = true;

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterJob.class);

	private static WorkflowManager clusterWorkflowManager;

	private int m_tries = 0;

	private final ClusterConfigurationRO m_configuration;

	private final ClusterHandler m_clusterHandler;

	private final CommandExecutor m_commandExecutor;

	private final FileTransferService m_fileTransferService;

	private final NodeContainer m_nc;

	private final PortObject[] m_inputData;

	private ExecutionMonitor m_exec;

	private int m_targetNodeIdSuffix;

	private NodeID m_vOutNodeID;

	private NodeContainerExecutionResult m_executionResult;

	private File m_localJobDir;

	private File m_localWorkflowDir;

	private String m_remoteJobDir;

	private String m_id;

	private final int m_index;

	private boolean m_isCanceled = false;

	private boolean m_failed = false;

	private Exception m_failureException;

	private final StatusObserver m_observer;

	private final String m_knimeExecutablePath;

	/**
	 * Constructs a cluster job. The job is prepared and run by {@link #call()}.
	 */
	public ClusterJob(ClusterConfigurationRO configuration, CommandExecutor commandExecutor,
			FileTransferService fileTransferService, NodeContainer node,
			PortObject[] inputData, File localJobDir, String remoteJobDir, int index, 
			StatusObserver observer, ExecutionMonitor exec, ClusterJobSubSettings executorSettings, String knimeExecutablePath) {
		m_configuration = configuration;
		m_clusterHandler = m_configuration.createClusterHandler();
		m_clusterHandler.setExecutorNodeSettings(executorSettings);
		m_commandExecutor = new ObserveableCommandExecutor(commandExecutor, observer, index);
		m_fileTransferService = fileTransferService;
		m_nc = node;
		m_inputData = inputData;
		m_localJobDir = localJobDir;
		// Later paths are built by plain concatenation, so the directory must end with a slash.
		// For example, "/home/u/job" becomes "/home/u/job/", and the log path then reads
		// "/home/u/job/standard-output.log".
		m_remoteJobDir = remoteJobDir + (remoteJobDir.endsWith("/") ? "" : "/");
		m_index = index;
		m_observer = observer;
		m_exec = exec;
		m_knimeExecutablePath = knimeExecutablePath;
		
		// All jobs share one static project, which is created only on the first construction.
		initWorkflowManager();
	}

	/**
	 * Runs the cluster job. The steps are:
	 * <ol>
	 * <li>Creates a temporary workflow directory and sets up output folder</li>
	 * <li>Write out collected data for the node in the workflow directory
	 * <li>Upload the temporary sub workflow along with the data for parsed node
	 * implementations</li>
	 * <li>Write and upload bash script that runs the KNIME.exe application. A
	 * user can define a specific script that will executed before or after the
	 * temporary workflow is run for a node</li>
	 * <li>Executes the KNIME application</li>
	 * <li>Downloads the temporary workflow of the executed node after it was run
	 * by the cluster</li>
	 * <li>Get output data of executed node</li>
	 * </ol>
	 */
	@Override
	public ClusterJob call() throws Exception {
		// This counts every call, including ones that fail, and clears the failure flag so that a
		// retry starts from a clean state.
		m_tries++;
		m_failed = false;
		try {
			// Checking for cancellation between steps stops a canceled job before its next remote
			// operation.
			prepareJob();
			checkCanceled();
			startJob();
			checkCanceled();
			waitForJob();
			checkCanceled();
			// One final refresh after the job ends picks up log content written after the last
			// poll.
			refreshLogs();
			checkCanceled();
			downloadJobDir();
			checkCanceled();
			m_executionResult = readOutResults();
		} catch (Exception e) {
			// Every failure is recorded here, but only cancellation is rethrown. Callers must
			// therefore check hasFailed() and getFailureException() after each call.
			m_observer.updateStatus(m_index, JobStatus.FAILED);
			m_failed = true;
			m_failureException = e;
			if (e instanceof CanceledExecutionException) {
				throw e;
			}
		}
		return this;
	}

	/**
	 * 
	 * @return Number of tries when successfully started on cluster
	 */
	public int getTries() {
		return m_tries;
	}

	/**
	 * 
	 * @return id of cluster job as reported by cluster job scheduler
	 */
	public String getJobId() {
		return m_id;
	}

	/**
	 * 
	 * @return unique index among the jobs
	 */
	public int getIndex() {
		return m_index;
	}

	/**
	 * 
	 * @return execution result for the node
	 */
	public NodeContainerExecutionResult getExecutionResult() {
		return m_executionResult;
	}

	/**
	 * 
	 * @return <code>false</code> if job is <code>RUNNING</code> or <code>QUEUED</code>, <code>true</code> otherwise
	 */
	public boolean hasFinished() {
		JobStatus status = getStatus();
		// Any other status, including UNKNOWN from a failed check, counts as finished and ends the
		// polling in waitForJob.
		return !(status.equals(JobStatus.RUNNING) || status.equals(JobStatus.QUEUED));
	}

	/**
	 * Checks the current status of the cluster job. Returns <code>JobStatus.UNKNOWN</code> if
	 * status could not be determined because of exceptions in communication with the cluster (../
	 * no internet).
	 * 
	 * @return the {@link JobStatus}
	 */
	public JobStatus getStatus() {
		try {
			// A canceled job is reported as FAILED without contacting the cluster.
			checkCanceled();
		} catch (CanceledExecutionException ex) {
			m_observer.updateStatus(m_index, JobStatus.FAILED);
			return JobStatus.FAILED;
		}
		JobStatus status;
		try {
			status = m_clusterHandler.checkJobStatus(m_commandExecutor, m_id);
			if(status == null) {
				status = JobStatus.UNKNOWN;
			}
		} catch (IOException e) {
			LOGGER.warn("Check of job status failed.", e);
			status = JobStatus.UNKNOWN;
		}
		m_observer.updateStatus(m_index, status);
		return status;
	}

	/**
	 * Cancels the job
	 * 
	 * @return <code>true</code> if operation was performed successfully, <code>false</code>
	 *         otherwise
	 */
	public synchronized boolean cancel() {
		// The flag is set before the remote call so that call() stops at its next cancellation
		// check even if the cluster cannot be reached. This method shares its lock with startJob,
		// so m_id is never read while scheduling is in progress.
		m_isCanceled = true;
		try {
			m_clusterHandler.cancelJob(m_commandExecutor, m_id);
			return true;
		} catch (IOException e) {
			LOGGER.warn("Cluster job " + m_id + " could not be canceld on the cluster.", e);
			return false;
		}
	}

	/**
	 * Method to clean up on the remote after cluster job is finished.
	 * 
	 * @throws IOException
	 */
	public void cleanOnRemote() throws IOException {
		// The scheduler's own cleanup runs before the remote job directory is removed.
		m_clusterHandler.cleanup(m_commandExecutor, m_id);
		// Delete the remote job directory
		if (DO_CLEANUP) {
			m_fileTransferService.remove(m_remoteJobDir);
		}
	}

	/**
	 * 
	 * @return whether the last run of the job failed
	 */
	public boolean hasFailed() {
		return m_failed;
	}

	/**
	 * 
	 * @return the exception that made the job fail
	 */
	public Exception getFailureException() {
		return m_failureException;
	}

	/**
	 * 
	 * @return the ID of the virtual output node if the executed node is a subnode
	 */
	public NodeID getVOutNodeID() {
		return m_vOutNodeID;
	}

	private synchronized void checkCanceled() throws CanceledExecutionException {
		if (m_isCanceled) {
			throw new CanceledExecutionException();
		}
	}

	private void prepareJob() throws IOException {
		// The job directory must exist before the workflow is created in it. The script must also
		// be written before the whole directory is uploaded in one step.
		m_localJobDir.mkdirs();
		m_targetNodeIdSuffix = createTempWorkflow();
		writeScript();
		uploadJobDir();
	}

	private synchronized void startJob() throws IOException {
		m_id = m_clusterHandler.scheduleJob(m_commandExecutor, m_remoteJobDir + ClusterJob.SCRIPT_FILE,
				m_remoteJobDir + ClusterJob.TEMP_WORKFLOW_NAME);
		m_observer.updateId(m_index, m_id);
	}

	/**
	 * Waits until job has finished. Therefore it looks at utility.JobStatus
	 * 
	 * @throws CanceledExecutionException
	 */
	private void waitForJob() throws CanceledExecutionException {
		// This polls every TIME_BETWEEN_STATUS_CHECKS milliseconds (5 s) and refreshes the logs
		// each round, so the observer sees output while the job runs.
		while (!hasFinished()) {
			checkCanceled();
			refreshLogs();
			try {
				Thread.sleep(TIME_BETWEEN_STATUS_CHECKS);
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Each log is fetched independently. A missing file or failed download is only logged at debug
	 * level and never fails the job. The local copy is overwritten, and the full content is passed
	 * to the observer each time.
	 */
	private void refreshLogs() {
		// standard output
		try {
			if (m_fileTransferService.exists(m_remoteJobDir + "standard-output.log")) {
				File standardOutputFile = new File(m_localJobDir, "standard-output.log");
				m_fileTransferService.download(m_remoteJobDir + "standard-output.log", standardOutputFile);
				String standardOutput = String.join("\n",
						Files.readAllLines(Paths.get(standardOutputFile.toURI()), Charset.forName("UTF-8")));
				m_observer.updateOutputLog(m_index, standardOutput);
			}
		} catch (IOException ex) {
			LOGGER.debug("Could not refresh Log", ex);
		}

		// error output
		try {
			if (m_fileTransferService.exists(m_remoteJobDir + "error-output.log")) {
				File errorOutputFile = new File(m_localJobDir, "error-output.log");
				m_fileTransferService.download(m_remoteJobDir + "error-output.log", errorOutputFile);
				String errorOutput = String.join("\n",
						Files.readAllLines(Paths.get(errorOutputFile.toURI()), Charset.forName("UTF-8")));
				m_observer.updateErrorLog(m_index, errorOutput);
			}
		} catch (IOException ex) {
			LOGGER.debug("Could not refresh Log", ex);
		}

		// knime log
		try {
			// This path lies inside the workspace given by the -data argument in
			// createExecArguments, so both must change together.
			if (m_fileTransferService.exists(m_remoteJobDir + "workspace/.metadata/knime/knime.log")) {
				File knimeLogFile = new File(m_localJobDir, "knime.log");
				m_fileTransferService.download(m_remoteJobDir + "workspace/.metadata/knime/knime.log", knimeLogFile);

				String knimeLog = String.join("\n",
						Files.readAllLines(Paths.get(knimeLogFile.toURI()), Charset.forName("UTF-8")));
				m_observer.updateKnimeLog(m_index, knimeLog);
			}
		} catch (IOException ex) {
			LOGGER.debug("Could not refresh Log", ex);
		}
	}

	/**
	 * Reads out the result from the executed workflow
	 * 
	 * @return the execution result of the node
	 * @throws Exception
	 */
	private NodeContainerExecutionResult readOutResults() throws Exception {

		m_exec.setMessage("Reading temporary flow");
		final WorkflowPersistor.WorkflowLoadResult loadResult = loadExecutedWorkflow(m_exec.createSilentSubProgress(0.0));

		// Load errors are only logged here. The node lookup and state checks below decide whether
		// the result is usable.
		if (loadResult.hasErrors()) {
			String error = "Errors reading grid workflow (after being executed on the grid)";
			LOGGER.debug(error);
			LOGGER.debug(loadResult.getFilteredError("", WorkflowPersistor.LoadResultEntry.LoadResultEntryType.Error));
		}

		WorkflowManager m = loadResult.getWorkflowManager();

		try {
			NodeContainer nc = null;
			// Only the index part of the ID is compared, because the loaded workflow has a
			// different parent ID. If several nodes match, the last one wins.
			for (NodeContainer n : m.getNodeContainers()) {
				if (n.getID().getIndex() == m_targetNodeIdSuffix) {
					nc = n;
				}
			}
			if (nc == null) {
				throw new RuntimeException("Node with ID \"" + m_targetNodeIdSuffix + "\" does not exist after "
						+ "returned from grid execution");
			}
			// The result is copied into the original node, so both must have the same number of
			// output ports.
			if (nc.getNrOutPorts() != this.m_nc.getNrOutPorts()) {
				throw new RuntimeException("Output count clash: Node from grid execution has different output count than"
						+ "original node: " + nc.getNrOutPorts() + " vs. " + this.m_nc.getNrOutPorts());
			}
			// Any state other than EXECUTED counts as a failure. The node message is included only
			// if it is an error.
			if (!nc.getState().equals(NodeContainer.State.EXECUTED)) {
				String error = "Execution of node did not succeed on cluster: ";
				NodeMessage message = nc.getNodeMessage();
				if (message != null && message.getMessageType().equals(NodeMessage.Type.ERROR)) {
					error += message.getMessage();
				} else {
					error += "reason unknown";
				}
				throw new RuntimeException(error);
			}
			m_exec.setMessage("Loading execution result");
			// Progress is split 10% for creating the result and 90% for copying the tables.
			ExecutionMonitor sub = m_exec.createSubProgress(0.1);
			NodeContainerExecutionResult execResult = nc.createExecutionResult(sub);
			// This must run before the finally block removes the loaded project, since that
			// removal takes the node internals with it.
			fixInternDirectories(execResult);
			sub.setProgress(1.0);

			m_exec.setMessage("Copying result");
			sub = m_exec.createSubProgress(0.9);

			SandboxedNodeCreator.copyExistingTablesIntoSandboxContainer(execResult, nc, this.m_nc, sub, true);
			sub.setProgress(1.0);

			if (null != nc && nc instanceof SubNodeContainer) {
				SubNodeContainer snc = (SubNodeContainer) nc;
				m_vOutNodeID = snc.getVirtualOutNodeID();
			}

			return execResult;
		} finally {
			try {
				// This always runs, so the shared manager does not keep one loaded project per
				// finished job.
				clusterWorkflowManager.removeProject(m.getID());
			} catch (final Exception e) {
				LOGGER.warn("Unable to remove temporary grid workflow (after grid execution returned)", e);
			}
		}
	}

	/**
	 * Moves the node internals of the result into temporary directories so they
	 * survive the removal of the loaded workflow
	 */
	private void fixInternDirectories(final NodeContainerExecutionResult execResult) throws IOException {
		if (execResult instanceof NativeNodeContainerExecutionResult) {
			NodeExecutionResult result = ((NativeNodeContainerExecutionResult) execResult).getNodeExecutionResult();
			ReferencedFile internDir = result.getNodeInternDirectory();
			if (internDir != null) {
				// The temp file is deleted right away to reserve a unique name, because
				// moveDirectory needs a destination that does not yet exist.
				File newInternDir = File.createTempFile("internals", null);
				newInternDir.delete();
				FileUtils.moveDirectory(internDir.getFile(), newInternDir);
				newInternDir.deleteOnExit();
				result.setNodeInternDir(new ReferencedFile(newInternDir));
			}
		} else if (execResult instanceof WorkflowExecutionResult) {
			final Map<NodeID, NodeContainerExecutionResult> resultMap = ((WorkflowExecutionResult) execResult)
					.getExecutionResultMap();
			// Results of nodes containing other nodes are nested, so each contained result is
			// handled recursively.
			for (final Map.Entry<NodeID, NodeContainerExecutionResult> entry : resultMap.entrySet()) {
				fixInternDirectories(entry.getValue());
			}
		}

	}

	/**
	 * Creates the temporary workflow and puts it in the workflowDir
	 * 
	 * @return the index of the sandboxed node
	 * @throws IOException if the sandboxed workflow cannot be created
	 */
	private int createTempWorkflow() throws IOException {
		m_localWorkflowDir = new File(m_localJobDir, TEMP_WORKFLOW_NAME);
		// Using mkdir rather than mkdirs relies on prepareJob having created the job directory
		// first.
		m_localWorkflowDir.mkdir();

		final SandboxedNodeCreator nodeCreator = new SandboxedNodeCreator(m_nc, m_inputData, clusterWorkflowManager);

		nodeCreator.setLocalWorkflowDir(CheckUtils.checkArgumentNotNull(m_localWorkflowDir));
		nodeCreator.setCopyData(true);
		// Only the index of the sandboxed node is kept, since it identifies the node again after
		// download. A failed creation fails the job before its script is uploaded.
		try (SandboxedNodeCreator.SandboxedNode node = nodeCreator.createSandbox(m_exec.createSubProgress(0.0))) {
			return node.getSandboxNode(NodeContainer.class).getID().getIndex();
		} catch (final Exception e) {
			throw new IOException("Could not create the temporary workflow: " + e.getMessage(), e);
		}

	}

	/**
	 * Uploads the job directory (script and temporary workflow to the server)
	 * 
	 * @throws IOException
	 */
	private void uploadJobDir() throws IOException {
		m_fileTransferService.upload(m_localJobDir, m_remoteJobDir);
	}

	/**
	 * Downloads the results from the remote job dir (after its execution on the
	 * cluster)
	 * 
	 * @throws IOException
	 */
	private void downloadJobDir() throws IOException {
		m_fileTransferService.download(m_remoteJobDir, m_localJobDir);
	}

	/**
	 * Writes the bash script which runs the <code>knime.exe</code> application
	 * with the temporary workflow
	 * 
	 * @throws IOException
	 */
	private void writeScript() throws IOException {
		File script = getLocalScriptFile();

		BufferedWriter writer = new BufferedWriter(new FileWriter(script));
		try {
			writeBashScript(writer);
		} finally {
			writer.close();
		}
		// make the script executable
		FileUtil.chmod(script, false, false, false, false);
		FileUtil.chmod(script, true, true, true, true);
	}

	/**
	 * Writes the content of the bash script which runs the temporary node
	 * workflow on the server.
	 * 
	 * @param writer
	 * @throws IOException
	 */
	private void writeBashScript(BufferedWriter writer) throws IOException {
		// The interpreter line has to come first, before any cluster-specific commands.
		writer.write("#!/bin/bash");
		writer.write("\n");

		// add grid specific commands
		// e.g. to load an environment module on an hpc cluster
		m_clusterHandler.addToBashScriptInBeginning(writer);

		// wait till the KNIME executable is uploaded
		writer.write(waitForFileScript(m_knimeExecutablePath));
		// wait for the temporary workflow file to be uploaded
		writer.write(waitForFileScript(m_remoteJobDir + ClusterJob.TEMP_WORKFLOW_NAME));

		writer.write("\n");
		writer.write(m_configuration.getPreScript());
		writer.write("\n");
		// The single quotes allow spaces in the executable path, but the path must not contain a
		// single quote.
		writer.write("'" + m_knimeExecutablePath + "' ");

		// create KNIME exec arguments
		List<String> knimeArgs = createExecArguments();

		// These entries act as shell redirections. Because >> appends, repeated runs in the same
		// remote directory add to the logs that refreshLogs reads.
		knimeArgs.add("1>> '" + m_remoteJobDir + "standard-output.log'");
	    knimeArgs.add("2>> '" + m_remoteJobDir + "error-output.log'");

		// Arguments are joined with spaces and not quoted, so every entry must already be valid
		// shell text. Configured entries may hold several arguments.
		for (String arg : knimeArgs) {
			writer.write(arg + " ");
		}
		writer.write("\n");
		writer.write(m_configuration.getPostScript());
		writer.write("\n");
	}

	/**
	 * Creates a bash script that waits for file
	 * 
	 * @param filePath
	 * @return the script snippet
	 */
	private String waitForFileScript(String filePath) {
		// Only spaces are escaped, so "/a b/c" becomes "/a\ b/c". Other shell-special characters
		// are passed through unchanged.
		filePath = filePath.replace(" ", "\\ ");
		return "while [ ! -f " + filePath + " ] && [ ! -d " + filePath + " ]\n" + 
				"do\nsleep 2\ndone\n";
	}

	/**
	 * 
	 * @return The file of the script locally (in the job directory)
	 */
	private File getLocalScriptFile() {
		return new File(m_localJobDir, SCRIPT_FILE);
	}

	/**
	 * 
	 * @return A list of all arguments that should be passed to the KNIME
	 *         application
	 */
	private List<String> createExecArguments() {
		ArrayList<String> result = new ArrayList<>();

		result.add("-nosplash");
		result.add("--launcher.suppressErrors");
		result.add("-application");
		result.add("org.knime.product.KNIME_BATCH_APPLICATION");
		result.add("-data '" + m_remoteJobDir + "workspace'");
		result.add("-workflowDir=\"" + m_remoteJobDir + TEMP_WORKFLOW_NAME + "\"");
		if (m_configuration.getKnimeArguments() != null) {
			result.add(m_configuration.getKnimeArguments());
		}
		// Everything after -vmargs goes to the JVM, so KNIME arguments must be added before it and
		// VM arguments after it.
		result.add("-vmargs");
		result.add("-Dosgi.locking=none");
		result.add("-Dknime.disable.vmfilelock=true");
		result.add("-Dknime.enable.fastload=true");
		// Only configurations of type ClusterConfigurationRO3 supply VM arguments.
		if (m_configuration instanceof ClusterConfigurationRO3) {
			result.add(((ClusterConfigurationRO3) m_configuration).getVMArguments());
		}
		
		return result;
	}

	/**
	 * helper that wraps loading the grid workflow, through a static instance of
	 * <code>WorkflowManager</code>
	 */
	private WorkflowPersistor.WorkflowLoadResult loadExecutedWorkflow(final ExecutionMonitor exec) throws Exception {
		// The workflow is loaded into the shared project, and readOutResults removes it again.
		return clusterWorkflowManager.load(m_localWorkflowDir, exec,
				new WorkflowLoadHelper(m_localWorkflowDir), true);
	}

	/**
	 * This method is synchronized so that concurrently constructed jobs create only one shared
	 * project under WorkflowManager.ROOT.
	 */
	private static synchronized void initWorkflowManager() {
		if (clusterWorkflowManager == null) {
			clusterWorkflowManager = WorkflowManager.ROOT.createAndAddProject("Cluster Temp Workflow",
					new WorkflowCreationHelper());
		}

	}

}
