package org.knime.cluster;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.Workspace;
import org.knime.cluster.api.WorkspaceHandler;
import org.knime.cluster.jobmanager.ClusterJobSettings;
import org.knime.cluster.jobmanager.ClusterJobSplitSettings;
import org.knime.cluster.local.LocalCommandExecutor;
import org.knime.cluster.local.LocalFileTransferService;
import org.knime.cluster.ssh.FileTransferService;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.ssh.SshConnection;
import org.knime.core.data.DataRow;
import org.knime.core.data.container.BlobSupportDataRow;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.port.flowvariable.FlowVariablePortObjectSpec;
import org.knime.core.node.port.inactive.InactiveBranchPortObject;
import org.knime.core.node.port.inactive.InactiveBranchPortObjectSpec;
import org.knime.core.node.workflow.FlowObjectStack;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.NodeMessage;
import org.knime.core.node.workflow.SingleNodeContainer;
import org.knime.core.node.workflow.SubNodeContainer;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.WorkflowPersistor;
import org.knime.core.node.workflow.execresult.NativeNodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionStatus;
import org.knime.core.node.workflow.execresult.NodeExecutionResult;
import org.knime.core.node.workflow.execresult.SubnodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.WorkflowExecutionResult;
import org.knime.core.node.workflow.virtual.subnode.VirtualSubNodeOutputNodeModel;

/**
 * This is a helper class which handles the workflow for the execution on a cluster.
 */
public class ClusterExecutor {

    private static final String JOB_DIR_PREFIX = "clusterjob_";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterExecutor.class);

    private final NodeContainer m_nc;

    private final PortObject[] m_inputData;

    private BufferedDataTable[] m_splitInputTables;

    private final ClusterConfigurationRO m_configuration;

    private final ClusterJobSettings m_settings;

    private CommandExecutor m_commandExecutor;

    private FileTransferService m_fileTransferService;

    private SshConnection m_sshConnection;

    private ClusterJob[] m_clusterJobs;

    private CompletionService<ClusterJob> m_completionService;

    private boolean m_isCanceled = false;

    private final StatusObserver m_observer;

    private Workspace m_workspace = null;

    private final WorkspaceHandler m_workspaceHandler;
 // the knime path
    private String m_knimePath;

    // information for split execution
    private long m_nrRows = 0;

    /**
     * Set only by chunk or row splits and used to report failed row ranges.
     */
    private long m_rowsPerChunk = 0;

    /**
     * Filled only by group splits; maps each group value to its job index.
     */
    private Map<String,Integer> m_groupToJobIndex = new HashMap<>();

    private static final Object UNIQUE_DIR_LOCK = new Object();

    /**
     * Creates a new executor for the given node container.
     *
     * @param nc
     * @param inputData
     * @param configuration
     * @param settings
     * @param observer
     */
    public ClusterExecutor(final NodeContainer nc, final PortObject[] inputData, final ClusterConfigurationRO configuration, final ClusterJobSettings settings,
        final StatusObserver observer) {
        m_nc = nc;
        m_inputData = inputData;
        m_configuration = configuration;
        m_settings = settings;
        m_observer = observer;

        // Only ClusterConfigurationRO2 supplies a workspace handler; without one, no workspace is
        // allocated and the configured workflow directory serves as the base path.
        if (configuration instanceof ClusterConfigurationRO2) {
            m_workspaceHandler = ((ClusterConfigurationRO2)configuration).getWorkspaceHandler();
        } else {
            m_workspaceHandler = null;
        }
    }

    /**
     * If the table should be split into more than one job, this method creates also the job splits and the input
     * tables.
     *
     * @throws IllegalStateException
     */
    public void prepareExecution() throws IllegalStateException {

        if (m_configuration == null) {
            throw new IllegalStateException("configuration is null");
        }

        // Receive the transfer services according to the connection type
        // chosen in the dialog.
        // If a new Connection Type is added, it has to be added here to
        // receive
        // the corresponding transfer services.
        switch (m_configuration.getConnectionType()) {
            case LOCAL:
                m_commandExecutor = new LocalCommandExecutor();
                m_fileTransferService = new LocalFileTransferService();
                break;
            case SSH:
                final SshConfiguration conf = m_configuration.getSshConfiguration();
                // The connection stays open for the lifetime of the jobs and is closed only in
                // cleanup(), so cleanup() must follow prepareExecution() even when execution
                // fails.
                m_sshConnection = conf.openConnection();
                m_commandExecutor = m_sshConnection.createCommandExecutor();
                m_fileTransferService = m_sshConnection.createFileTransferService();
                break;
            default:
                throw new IllegalStateException("Connection Type " + m_configuration.getConnectionType().name()
                    + " is not supported.");
        }

        int numOfJobs = 1;

        if (m_settings.getSplitSettings().isSplitExecution()) {
            // TODO this should be rethought
            if (!(m_nc instanceof SingleNodeContainer)) {
                throw new IllegalStateException("Split jobs are not supported for workflows/metanodes.");
            }

            switch (m_settings.getSplitSettings().getSplitType()) {
                // Any other split type leaves a single job.
                case ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS: // by number of chunks
                    numOfJobs = m_settings.getSplitSettings().getNumberOfChunks();
                    break;
                case ClusterJobSplitSettings.SPLIT_TYPE_CHUNK_SIZE: // by number of rows per chunk
                    numOfJobs = calculateNumOfChunks(m_settings.getSplitSettings().getSizeOfChunks());
                    break;
                case ClusterJobSplitSettings.SPLIT_TYPE_GROUP: // by group column
                    // This value only has to exceed 1 so that splitInputTables runs; the real job
                    // count becomes the number of distinct group values found there.
                    numOfJobs = 2;
                    break;
                default:
                    break;
            }

        }

        // split the input table if more than one job is needed
        if (numOfJobs > 1) {
            // check number of out ports
            // TODO: this should probably be checked in the node model...
            for (int i = 0; i < m_nc.getNrOutPorts(); i++) {
                // Only tables can be concatenated and flow variables need no merging, so any other
                // output port type would leave the chunk results impossible to join.
                Class<? extends PortObject> portObjectClass = m_nc.getOutPort(i).getPortType().getPortObjectClass();
                if (portObjectClass != FlowVariablePortObject.class && portObjectClass != BufferedDataTable.class) {
                    String message = "Nodes with output other than flow variables or tables can not be split.";
                    m_nc.setNodeMessage(new NodeMessage(NodeMessage.Type.ERROR, message));
                    throw new RuntimeException(message);
                }
            }

            ExecutionContext execon;
            // The execution context is needed to create the split tables; for a subnode it is
            // taken from the virtual input node inside it.
            if (m_nc instanceof NativeNodeContainer) {
                execon = ((SingleNodeContainer)m_nc).createExecutionContext();
            } else if (m_nc instanceof SubNodeContainer) {
                final SubNodeContainer snc = (SubNodeContainer)m_nc;
                execon =
                        ((NativeNodeContainer)snc.getWorkflowManager().getNodeContainer(snc.getVirtualInNodeID()))
                        .createExecutionContext();
            } else { // TODO this should be rethought
                final WorkflowManager wfm = (WorkflowManager)m_nc;
                execon = findNativeNode(wfm).createExecutionContext();
            }
            numOfJobs = splitInputTables(numOfJobs, execon);
        }

        // Called only after splitting, because splitting may change the number of jobs.
        m_observer.startMonitoring(numOfJobs);

        m_clusterJobs = new ClusterJob[numOfJobs];

        // create the execution context with the progress monitor using a
        // sub progress for each job
        final ExecutionMonitor exec = createExecutionMonitor();

        String remoteDir = m_configuration.getWorkflowDirectoryPath(); // fallback, if no workspace available
        m_knimePath = m_configuration.getKnimeExecutablePath();
        // build base job directory path
        if (m_workspaceHandler != null) {
            // try to create workspace and set remote dir path
            try {
                // The workspace is assigned before the copy runs, so if the copy fails, cleanup()
                // still releases it.
                m_workspace = m_workspaceHandler.allocate(m_commandExecutor);
                if (m_configuration instanceof ClusterConfiguration2 && ((ClusterConfiguration2)m_configuration).getWorkspaceConfiguration().getCopyKnimeToWorkspace()) {
                    LOGGER.info("Starting cluster-side copy of KNIME directory to workspace");
                    long startTime = System.currentTimeMillis();
                    // copy knime directory
                    String sourcePath = m_configuration.getKnimeExecutablePath().substring(0, m_configuration.getKnimeExecutablePath().lastIndexOf("/"));
                    m_knimePath = m_workspace.getPath() + "/knime";
                    // The whole directory is copied to <workspace>/knime, and the executable is
                    // then expected at <workspace>/knime/knime whatever its original file name
                    // was.
                    m_commandExecutor.runCommand("cp", "-R", sourcePath, m_knimePath);
                    long stopTime = System.currentTimeMillis();
                    // update knime path
                    m_knimePath = m_knimePath + "/knime";
                    LOGGER.info("Completed cluster-side copy of KNIME directory to workspace. Time: " + (stopTime - startTime) / 1000 + "secs");
                }
            } catch (IOException e) {
                // Allocation and copy failures surface as IllegalStateException, the same type
                // this method uses for its other setup failures.
                throw new IllegalStateException(e);
            }
            remoteDir = m_workspace.getPath();
        }
        // Job directory names are appended by plain concatenation, so the base path needs a
        // trailing slash.
        if (!remoteDir.endsWith("/")) {
            remoteDir += "/";
        }
        // create the jobs
        for (int i = 0; i < numOfJobs; i++) {
            // if there is only one job, just pass the input data
            PortObject[] inObj = null;
            if (numOfJobs == 1) {
                inObj = m_inputData;
            } else {
                // otherwise copy the array and replace the input table for
                // the split port
                inObj = Arrays.copyOf(m_inputData, m_inputData.length);

                // m_inputData holds the flow variable port at index 0 for every container except a
                // WorkflowManager, while the split port setting counts without it; the offset maps
                // it back, matching getPortObjectsExcludeFlowVariablePort.
                final int splitPort =
                        m_settings.getSplitSettings().getSplitPort() + ((m_nc instanceof WorkflowManager) ? 0 : 1);
                // Only the split port differs per job; all other ports are shared by every job,
                // and because inObj is a copy, m_inputData itself stays unchanged.
                inObj[splitPort] = m_splitInputTables[i];
            }
            // create job specific folder name
            String uniqueJobDir = getUniqueJobDirName(i, remoteDir);
            String localJobDir = System.getProperty("java.io.tmpdir") + File.separator + uniqueJobDir + File.separator;
            String remoteJobDir = remoteDir;
            remoteJobDir += uniqueJobDir;
            // Each job gets an equal share of the progress; with 4 jobs, each sub progress covers
            // 0.25.
            ExecutionMonitor subExec = exec.createSubProgress(1.0 / numOfJobs);
            m_clusterJobs[i] =
                new ClusterJob(m_configuration, m_commandExecutor, m_fileTransferService, m_nc, inObj, new File(localJobDir), remoteJobDir, i,
                    m_observer, subExec, m_settings.getExecutorSettings(), m_knimePath);
        }
    }

    public NodeContainerExecutionStatus execute(final Executor executor) throws IOException,
        CanceledExecutionException {
        // create completion service for parallelism

        m_completionService = new ExecutorCompletionService<ClusterJob>(executor);

        // Cancellation is checked between the steps so that a cancel() from another thread stops
        // the run before the jobs start and before any result is loaded.
        checkCanceled();

        // starts the jobs by submitting them to the executor service
        startJobs();

        checkCanceled();

        // wait until all jobs have finished
        if (waitForJobs()) {
            checkCanceled();

            // load the result into the node container
            return loadExecutionResult();
        } else {
            // Checked first, so a canceled run raises CanceledExecutionException instead of
            // returning FAILURE.
            checkCanceled();
            LOGGER.error("All jobs failed on the cluster.");
            return NodeContainerExecutionStatus.FAILURE;
        }
    }

    /**
     * Cancels all jobs currently running.
     *
     * @return true if the cancel was successful, otherwise false
     */
    public synchronized boolean cancel() {
        // The method is synchronized with startJobs and with the resubmission in waitForJobs, so
        // no job is submitted while cancellation runs.
        boolean success = cancelJobs();
        // The flag is set even when a job could not be canceled, so the next checkCanceled() still
        // aborts the run.
        m_isCanceled = true;
        return success;
    }

    /**
     * Cancels the cluster jobs alone, without marking the run as canceled.
     *
     * @return true if every job was canceled, otherwise false
     */
    private boolean cancelJobs() {
        boolean success = true;
        // Null until prepareExecution() has created the jobs.
        if (m_clusterJobs != null) {
            for (ClusterJob job : m_clusterJobs) {
                if (job != null) {
                    // Every job is asked to cancel even after one has reported failure; the result
                    // is true only if all of them succeeded.
                    success &= job.cancel();
                }
            }
        }
        return success;
    }

    /**
     * Calls the cleanup on all cluster jobs.
     */
    public void cleanup() {
        // clean up for each job
        if (m_clusterJobs != null) {
            // Order matters here: the job directories are removed first, then the workspace that
            // holds them is released, and the SSH connection is closed last because the steps
            // before it may run over it. Each failure is only logged, so the later steps still
            // run.
            for (ClusterJob job : m_clusterJobs) {
                if (job != null) {
                    try {
                        job.cleanOnRemote();
                    } catch (IOException e) {
                        LOGGER.warn("Cleanup of one cluster job failed", e);
                    }
                }
            }
        }
        if (m_workspace != null) {
            try {
                m_workspaceHandler.release(m_commandExecutor, m_workspace);
            } catch (IOException e) {
                LOGGER.warn("Could not release workspace " + m_workspace.getId() + " with path " + m_workspace.getPath(), e);
            }
            // Cleared so that a repeated cleanup() does not release the same workspace twice.
            m_workspace = null;
        }

        if (m_sshConnection != null) {
            try {
                m_sshConnection.close();
            } catch (IOException e) {
                LOGGER.warn("Connection to ssh host could not be closed.", e);
            }
        }
    }

    /**
     * Starts all cluster jobs by submitting them to the executor service.
     *
     */
    private synchronized void startJobs() {
        // submit the jobs
        for (ClusterJob job : m_clusterJobs) {
            m_completionService.submit(job);
        }
    }

    /**
     * Waits for all cluster jobs to be finished. If a job fails, it is retried. If all jobs fail, it also fails.
     *
     * @return true if at least one job was successful, otherwise false
     */
    private boolean waitForJobs() {
        // jobsDone counts the futures taken so far; a resubmitted job is subtracted again, so the
        // loop keeps waiting for its retry.
        int jobsDone = 0;
        boolean success = false;
        while (jobsDone < m_clusterJobs.length) {
            try {
                Future<ClusterJob> futureResult = m_completionService.take();
                jobsDone++;
                ClusterJob job;
                try {
                    job = futureResult.get();
                    // Becomes true once any attempt of any job succeeds, including a later retry.
                    // The short-circuit means getExecutionResult() is read only for jobs that did
                    // not fail.
                    success = success || !job.hasFailed() && job.getExecutionResult().isSuccess();

                    if (job.hasFailed() || (!job.getExecutionResult().isSuccess())) {
                        // A job is retried while its try count has not passed the configured
                        // number of retries.
                        if (job.getTries() <= m_settings.getFailSettings().getNumberOfRetries()) {
                            LOGGER.warn("A job failed on the cluster but gets retried.",
                                job.getFailureException());
                            // Submitting under this executor's lock keeps the resubmission from
                            // interleaving with cancel() and startJobs().
                            synchronized (this) {
                                m_completionService.submit(job);
                                jobsDone--;
                            }
                        } else if (!m_settings.getSplitSettings().isFailIfOneFails()) {
                            // When one failure may be tolerated, the exhausted job simply counts
                            // as done and the remaining jobs carry on.
                            if (job.getFailureException() != null) {
                                LOGGER.error("Cluster Job threw exception. All jobs canceled: "
                                    + job.getFailureException().getMessage(), job.getFailureException());
                            } else {
                                LOGGER.error("Cluster Job did not succeed on the cluster.");
                            }
                        } else {
                            if (job.getFailureException() != null) {
                                LOGGER.error("Cluster Job threw exception. All jobs canceled: "
                                   + job.getFailureException().getMessage(), job.getFailureException());
                            }
                            // One job failed and we should fail if one fails so cancel
                            // all other jobs; the jobs alone, since cancel() would mark the
                            // whole run as canceled by the user
                            cancelJobs();
                            // The other jobs have been canceled, and execute() then reports
                            // FAILURE.
                            return false;
                        }
                    }
                } catch (ExecutionException e) {
                    // do not log errors if there is a cancelled execution
                    if (!(e.getCause() instanceof CanceledExecutionException)) {
                        // Reached only for failures other than cancellation; a job that ended by
                        // cancellation counts as done, is not retried and stops nothing.
                        LOGGER.warn("Cluster Job threw exception. All jobs canceled: " + e.getMessage(), e);

                        if (m_settings.getSplitSettings().isFailIfOneFails()) {
                            // One job failed and we should fail if one fails so cancel
                            // all other jobs
                            cancelJobs();
                            return false;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return success;
    }

    /**
     * Loads the result into the node container.
     *
     * @return the node container execution status
     */
    private NodeContainerExecutionStatus loadExecutionResult() {
        try {
            // Any exception while merging or loading is logged and turned into FAILURE.
            final NodeContainerExecutionResult execResult = collectResults();
            ExecutionMonitor execMon = createExecutionMonitor();
            WorkflowPersistor.LoadResult loadResult = new WorkflowPersistor.LoadResult("Remote result load");
            // Load errors and warnings are only logged; the status returned is still the one
            // carried by the merged result.
            m_nc.loadExecutionResult(execResult, execMon, loadResult);
            if (loadResult.hasErrors()) {
                LOGGER.error("Errors when reading in remote result:\n"
                    + loadResult.getFilteredError("", WorkflowPersistor.LoadResultEntry.LoadResultEntryType.Error));
            }
            if (loadResult.hasWarningEntries()) {
                LOGGER.warn("Warnings when reading in remote result::\n"
                    + loadResult.getFilteredError("", WorkflowPersistor.LoadResultEntry.LoadResultEntryType.Warning));
            }
            return execResult;
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return NodeContainerExecutionStatus.FAILURE;
        }

    }

    /**
     * Collects the result of all cluster jobs
     *
     * @return the execution result
     * @throws Exception if the result cannot be created
     */
    private NodeContainerExecutionResult collectResults() throws Exception {
        // if just one is executed, just return the execution result of the one
        // job
        if (m_clusterJobs.length == 1) {
            // A single job's result is passed through unchanged, even when that job failed.
            return m_clusterJobs[0].getExecutionResult();
        }
        NodeContainerExecutionResult execResult = null;
        // otherwise we split up and have to merge the results
        if (m_nc instanceof NativeNodeContainer) {
            final NativeNodeContainerExecutionResult[] results = new NativeNodeContainerExecutionResult[m_clusterJobs.length];
            int successIdx = -1;
            for (int i = 0; i < results.length; i++) {
                results[i] = (NativeNodeContainerExecutionResult)m_clusterJobs[i].getExecutionResult();
                // successIdx marks the first job with a successful result; its node result later
                // carries the joined outputs.
                if ((successIdx < 0) && (results[i] != null) && results[i].isSuccess()) {
                    successIdx = i;
                }
            }
            assert successIdx >= -1;

            // joins all results
            final NativeNodeContainerExecutionResult joinResult = new NativeNodeContainerExecutionResult();
            boolean failedJobs = joinNativeNodeResults(results, successIdx, joinResult);
            execResult = joinResult;
            if (failedJobs) {
                String warn = "Split remote job(s) failed. Result may be incomplete or contain missing values.";
                LOGGER.warn(warn);
                m_nc.setNodeMessage(new NodeMessage(NodeMessage.Type.WARNING, warn));
                // TODO decide if we should fail if one fails

                // set the failed rows as special flow variable
                FlowObjectStack flowObjectStack = m_nc.getFlowObjectStack();
                // split by group column
                if (m_settings.getSplitSettings().getSplitType() == ClusterJobSplitSettings.SPLIT_TYPE_GROUP) {
                    // Builds a value such as "column:groupA,groupB" from the groups whose jobs
                    // failed. The substring below drops the trailing comma, or the colon when no
                    // group is listed.
                    String groups = m_settings.getSplitSettings().getSplitColumn() + ":";
                    // find the group names
                    for (int i = 0; i < m_clusterJobs.length; i++) {
                        if (results[i] == null || !results[i].isSuccess()) {
                            for (Map.Entry<String,Integer> entry : m_groupToJobIndex.entrySet()) {
                                if (entry.getValue() == i) {
                                    groups += entry.getKey() + ",";
                                }
                            }
                        }
                    }
                    groups = groups.substring(0, groups.length() - 1);
                    // push it on the stack
                    flowObjectStack.push(new FlowVariable("FailedRows", groups));
                } else {
                    String ranges = "";
                    for (int i = 0; i < m_clusterJobs.length; i++) {
                        if (results[i] == null || !results[i].isSuccess()) {
                            // The ranges are 0-based and name each chunk's own rows: as in
                            // splitInputTables, the first (rows % jobs) chunks hold one extra row, so
                            // 10 rows in 3 jobs give [0-3], [4-6] and [7-9].
                            long remainder = m_nrRows % m_clusterJobs.length;
                            long start = i * m_rowsPerChunk + Math.min(i, remainder);
                            long end = start + m_rowsPerChunk - (i < remainder ? 0 : 1);
                            ranges += "[" + start + "-" + end + "]" + ",";
                        }
                    }
                    // The variable is pushed only when at least one job has no successful result.
                    if (!ranges.isEmpty()) {
                        ranges = ranges.substring(0, ranges.length() - 1);
                        // push it on the stack
                        flowObjectStack.push(new FlowVariable("FailedRows", ranges));
                    }
                }
            }
        } else if (m_nc instanceof SubNodeContainer) {

            int successIdx = -1;
            final NodeContainerExecutionResult[] results = new NodeContainerExecutionResult[m_clusterJobs.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = m_clusterJobs[i].getExecutionResult();
                if ((successIdx < 0) && (results[i] != null) && results[i].isSuccess()) {
                    successIdx = i;
                }
            }
            assert successIdx >= -1;

            final SubNodeContainer snc = (SubNodeContainer)m_nc;
            final NodeContainer vOut = snc.getWorkflowManager().getNodeContainer(snc.getVirtualOutNodeID());
            BufferedDataTable[] tables = joinSplitSubNodeResults(snc, successIdx);

            // The subnode result starts with every inner node inactive; only the virtual output
            // node then receives the joined tables and the merged flow variables.
            execResult = createInactiveExecutionResult(snc);
            NativeNodeContainerExecutionResult vOutResult =
                (NativeNodeContainerExecutionResult)((SubnodeContainerExecutionResult)execResult)
                    .getWorkflowExecutionResult().getExecutionResultMap().get(vOut.getID());

            NodeExecutionResult vOutNodeResult = vOutResult.getNodeExecutionResult();
            vOutNodeResult.setInternalHeldPortObjects(tables);
            vOutNodeResult.setFlowVariables(joinFlowVariablesFromSubnodeResults(results));

        } else if (m_nc instanceof WorkflowManager) { // TODO this should be rethought
            throw new IllegalStateException("Splitting of workflows/meta nodes not supported.");
        } else {
            throw new IllegalStateException("Unsupported node type '" + m_nc.getClass().getSimpleName() + "'.");
        }
        return execResult;
    }

    /**
     * Joins a list of lists of flow variables.
     *
     * @param lists
     * @return a list with all unique flow variables
     */
    private List<FlowVariable> joinFlowVariables(final List<List<FlowVariable>> lists) {
        List<FlowVariable> result = new ArrayList<FlowVariable>();
        List<String> keys = new ArrayList<String>();
        // The first variable of each name wins, in job order; later variables with the same name
        // are dropped.
        for (List<FlowVariable> current : lists) {
            for (FlowVariable fv : current) {
                int i = keys.indexOf(fv.getName());
                if (i == -1) {
                    keys.add(fv.getName());
                    result.add(fv);
                }
            }
        }
        return result;
    }

    /**
     * Joins a list of flow variable lists of the sub node results.
     *
     * @param results
     * @return the joined flow variables of the virtual output nodes
     */
    private List<FlowVariable> joinFlowVariablesFromSubnodeResults(final NodeContainerExecutionResult[] results) {
        List<List<FlowVariable>> lists = new ArrayList<List<FlowVariable>>();
        assert results.length == m_clusterJobs.length;
        for (int i = 0; i < results.length; i++) {
            // A failed job has no result and contributes no flow variables.
            if (results[i] == null) {
                continue;
            }
            assert results[i] instanceof SubnodeContainerExecutionResult;
            SubnodeContainerExecutionResult r = (SubnodeContainerExecutionResult)results[i];
            NativeNodeContainerExecutionResult vOutResult =
                getVOutResultFromSubNodeResult(r, m_clusterJobs[i].getVOutNodeID());

            // Jobs whose virtual output node holds no flow variables contribute nothing.
            if (vOutResult != null && vOutResult.getNodeExecutionResult() != null
                && vOutResult.getNodeExecutionResult().getFlowVariables() != null) {
                lists.add(vOutResult.getNodeExecutionResult().getFlowVariables().get());
            }
        }
        return joinFlowVariables(lists);
    }

    /**
     * Joins all node results to one. The output tables of each job get concatenated per port.
     *
     * @param chunkResults
     * @param successIdx
     * @param joinResult
     * @return true if one job failed
     * @throws CanceledExecutionException
     */
    private boolean joinNativeNodeResults(final NativeNodeContainerExecutionResult[] chunkResults, final int successIdx,
        final NativeNodeContainerExecutionResult joinResult) throws CanceledExecutionException {
        // At least one chunk must have succeeded, because its result object is reused and modified
        // below.
        assert successIdx >= 0;
        assert joinResult != null;
        assert m_nc instanceof NativeNodeContainer;

        ExecutionContext exec = ((SingleNodeContainer)m_nc).createExecutionContext();

        boolean failedJobs = false;
        // First, gather all tables
        // We skip the first port because this is always the flow variable port
        int firstPort = 1;
        int lastPort = m_nc.getNrOutPorts() - 1;
        int numOfChunks = m_clusterJobs.length;
        // Row r holds output port r + 1; with 3 output ports, ports 1 and 2 land in rows 0 and 1.
        BufferedDataTable[][] tablesToJoin = new BufferedDataTable[lastPort][numOfChunks];
        for (int portIndex = firstPort; portIndex <= lastPort; portIndex++) {
            int arrayIndex = portIndex - firstPort;
            for (int j = 0; j < numOfChunks; j++) {
                // If a job failed, the result is null, so leave it null in
                // that case
                if ((chunkResults[j] != null) && (chunkResults[j].getNodeExecutionResult() != null)
                    && (chunkResults[j].getNodeExecutionResult().getPortObject(portIndex) != null)) {
                    tablesToJoin[arrayIndex][j] =
                        (BufferedDataTable)chunkResults[j].getNodeExecutionResult().getPortObject(portIndex);
                } else {
                    // A missing table on any port marks the run as partially failed, and that null
                    // entry is skipped when the tables are concatenated.
                    failedJobs = true;
                }
            }
        }

        // Now, join them all
        PortObject[] finalPortObjects = new PortObject[m_nc.getNrOutPorts()];
        finalPortObjects[0] = FlowVariablePortObject.INSTANCE;
        joinTables(tablesToJoin, exec, finalPortObjects, firstPort);
        PortObjectSpec[] tableSpecs = new PortObjectSpec[m_nc.getNrOutPorts()];
        for (int i = 0; i < tableSpecs.length; i++) {
            tableSpecs[i] = finalPortObjects[i].getSpec();
        }

        String combinedWarning = "";
        for (int i = 0; i < chunkResults.length; i++) {
            if (chunkResults[i] != null && chunkResults[i].getNodeExecutionResult() != null) {
                String nodeWarn = chunkResults[i].getNodeExecutionResult().getWarningMessage();
                if (nodeWarn != null && !nodeWarn.isEmpty()) {
                    // Each warning is prefixed with its job id, so the combined message shows
                    // which chunk produced it.
                    combinedWarning +=
                            "Cluster Job " + m_clusterJobs[i].getJobId() + ": " + nodeWarn + "\n";
                }
            }
        }
        NodeExecutionResult ner = chunkResults[successIdx].getNodeExecutionResult();
        // The successful chunk's result becomes the joined result; its internal objects and intern
        // directory belong to that chunk alone and are dropped.
        ner.setInternalHeldPortObjects(null);
        ner.setNodeInternDir(null);
        ner.setPortObjects(finalPortObjects);
        ner.setPortObjectSpecs(tableSpecs);
        ner.setWarningMessage(combinedWarning);
        joinResult.setNodeExecutionResult(ner);
        // The joined result counts as successful even if some chunks failed; those failures are
        // reported through the warning and the FailedRows variable instead.
        joinResult.setSuccess(true);
        // A RESET message with empty text clears any message carried over from the reused chunk
        // result.
        joinResult.setMessage(new NodeMessage(NodeMessage.Type.RESET, ""));
        return failedJobs;
    }

    /**
     * Joins all the tables and adds them to the joinedPortObjects.
     *
     * @param tablesToJoin
     * @param exec
     * @param joinedPortObjects
     * @param firstPortIndex
     * @throws CanceledExecutionException
     */
    private void joinTables(final BufferedDataTable[][] tablesToJoin, final ExecutionContext exec,
        final PortObject[] joinedPortObjects, final int firstPortIndex) throws CanceledExecutionException {
        assert joinedPortObjects.length == tablesToJoin.length + firstPortIndex;

        for (int i = 0; i < tablesToJoin.length; i++) {
            int portIndex = i + firstPortIndex;
            boolean uniquify = useUniquifiedIDs(tablesToJoin[i]);
            joinedPortObjects[portIndex] = concatenateTables(tablesToJoin[i], exec, uniquify);
        }
    }

    /**
     * Concatenates the tables to one table
     *
     * @param table
     * @param exec
     * @param replaceRowIDs
     * @return the concatenated table
     * @throws CanceledExecutionException
     */
    private BufferedDataTable concatenateTables(final BufferedDataTable[] table, final ExecutionContext exec,
        final boolean replaceRowIDs) throws CanceledExecutionException {
        // create table with all non-null tables
        ArrayList<BufferedDataTable> nonNullTables = new ArrayList<BufferedDataTable>();
        for (BufferedDataTable t : table) {
            if (t != null) {
                nonNullTables.add(t);
            }
        }
        // Callers must supply at least one non-null table, and the spec of the first one is used
        // for the result.
        assert nonNullTables.size() > 0;

        if (!replaceRowIDs) {
            return exec.createConcatenateTable(exec.createSubProgress(0.0),
                nonNullTables.toArray(new BufferedDataTable[0]));
        } else {
            BufferedDataContainer result = exec.createDataContainer(nonNullTables.get(0).getDataTableSpec());
            for (int i = 0; i < nonNullTables.size(); i++) {
                BufferedDataTable t = nonNullTables.get(i);
                for (DataRow row : t) {
                    // The suffix is the position among the non-null tables, not the job index:
                    // "Row0" from the second non-null table becomes "Row0_1".
                    DataRow newRow = new BlobSupportDataRow(row.getKey().getString() + "_" + i, row);
                    result.addRowToTable(newRow);
                }
            }
            result.close();
            return result.getTable();
        }
    }

    /**
     * Returns true if the row ids must be uniquified
     *
     * @param tables
     * @return true if row ids must be uniquified
     */
    private boolean useUniquifiedIDs(final BufferedDataTable[] tables) {
        if (!m_settings.getSplitSettings().isSplitExecution() && m_clusterJobs.length > 1) {
            // split execution is disabled => no IDs are uniquified
            return false;
        } else if (m_settings.getSplitSettings().isUniquifyRowIDs()) {
            // The setting forces renaming; otherwise IDs are renamed only when two chunks actually
            // share one.
            return true;
        } else {
            // Test if any generated IDs are contained in the resulting table
            // Only do this if results might conflict. If only one of them is
            // != null, there is no need to check
            return generatedRowIDs(tables);
        }
    }

    /**
     * Tests if generated row ids are in the results
     *
     * @param results
     * @return true if the first two non-null tables share a row id
     */
    private boolean generatedRowIDs(final BufferedDataTable[] results) {
        int firstIdx = -1;
        int otherIdx = -1;
        for (int i = 0; i < results.length; i++) {
            if (results[i] != null) {
                if (firstIdx >= 0) {
                    assert otherIdx < 0;
                    otherIdx = i;
                    break;
                }
                firstIdx = i;
            }
        }
        if (otherIdx < 0) {
            return false;
        }

        // For efficiency, we put the rowids of the smaller table in a set,
        // then test if any of them is contained in the larger table
        BufferedDataTable smaller;
        BufferedDataTable larger;
        if (results[firstIdx].size() < results[otherIdx].size()) {
            smaller = results[firstIdx];
            larger = results[otherIdx];
        } else {
            smaller = results[otherIdx];
            larger = results[firstIdx];
        }
        Set<String> ids = new HashSet<String>();
        for (DataRow row : smaller) {
            ids.add(row.getKey().toString());
        }
        for (DataRow row : larger) {
            if (ids.contains(row.getKey().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a unique directory where all files are stored for the job.
     * Synchronized so only one thread at a time can access the directory creation.
     *
     * @return the name of the unique folder
     */
    private String getUniqueJobDirName(final int id, String remoteDir) {
        String directory = "";
        // The lock is static, so all executors in the JVM pick and create their local directories
        // one at a time and cannot claim the same name.
        synchronized (UNIQUE_DIR_LOCK) {
            File localDir = null;
            String remoteJobDir = remoteDir;
            // check for local uniqueness and only if file is unique check
            // for remote uniqueness (for reasons of ssh traffic)
            boolean unique = false;
            while (!unique) {
                // Names look like clusterjob_<yyyyMMddhhmmss>_<id>_<0-9999>; the random part
                // separates jobs created within the same second.
                directory =
                    JOB_DIR_PREFIX + new SimpleDateFormat("yyyyMMddhhmmss").format(new Date()) + "_" + id + "_"
                        + (int)(Math.random() * 10000);
                localDir = new File(System.getProperty("java.io.tmpdir") + File.separator + directory);
                unique = !localDir.exists();
                if (unique) {
                    remoteJobDir = remoteDir + directory;
                    // check remote uniqueness
                    try {
                        // If the remote check throws, unique stays true from the local check, and
                        // the name is taken without remote confirmation.
                        unique = !m_fileTransferService.exists(remoteJobDir);
                    } catch (IOException e) {
                        LOGGER.warn("Couldn't check if the directory is unique on the remote server.", e);
                    }
                }
            }
            // create the new directory in the local system
            localDir.mkdirs();
            // upload this new directory to the remote server to reserve this
            // directory name
            try {
                // Uploading the empty directory reserves the name on the remote side; a failure
                // here is only logged.
                m_fileTransferService.upload(localDir, remoteJobDir);
            } catch (IOException e) {
                LOGGER.warn("Couldn't upload the empty job dir to reserve the file.", e);
            }
            return directory;
        }
    }

    /**
     * Calculates the number of chunks needed by dividing the amount of rows in the data through the rows per chunk
     * parameter.
     *
     * @param rowsPerChunk
     * @return the number of chunks needed
     */
    private int calculateNumOfChunks(final int rowsPerChunk) {
        final PortObject[] inData = getPortObjectsExcludeFlowVariablePort();
        // The split port index counts without the flow variable port, hence the lookup in the
        // reduced array.
        final BufferedDataTable splitTable =
            (BufferedDataTable)inData[m_settings.getSplitSettings().getSplitPort()];
        final long allRows = splitTable.size();

        // Rounds up: 1050 rows with 100 rows per chunk gives 10 full chunks plus one chunk of 50,
        // so 11. rowsPerChunk is used as a divisor and must be greater than zero.
        int numOfChunks = (int)(allRows / rowsPerChunk);
        if (allRows % rowsPerChunk == 0) {
            return numOfChunks;
        } else {
            return numOfChunks + 1;
        }
    }

    /**
     * Returns the input objects of the node without the first port object. If the node container is a workflow
     * manager, the input data is already without the flow variable port.
     *
     * @return the input objects of the node container
     * @see #m_inputData
     */
    private PortObject[] getPortObjectsExcludeFlowVariablePort() {
        if (m_nc instanceof WorkflowManager) {
            return m_inputData;
        } else {
            return Arrays.copyOfRange(m_inputData, 1, m_inputData.length);
        }
    }

    /**
     * Splits the input table into numOfJobs input tables.
     *
     * @param numOfJobs
     * @param exec
     * @return the amount of input tables produced (which might deviate from the number requested)
     */
    private int splitInputTables(int numOfJobs, final ExecutionContext exec) {
        final PortObject[] inData = getPortObjectsExcludeFlowVariablePort();
        final BufferedDataTable splitTable =
            (BufferedDataTable)inData[m_settings.getSplitSettings().getSplitPort()];

        // A table with zero or one row is never split, and the caller then creates a single job
        // whatever the split settings ask for.
        if (splitTable.size() <= 1) {
            m_splitInputTables = new BufferedDataTable[1];
            m_splitInputTables[0] = splitTable;
            return 1;
        }

        if (m_settings.getSplitSettings().getSplitType() == ClusterJobSplitSettings.SPLIT_TYPE_GROUP) {
            // => group by column
            // => fill every row in a input table together which has the same
            // group value
            final int splitIndex = splitTable.getDataTableSpec().findColumnIndex(m_settings.getSplitSettings().getSplitColumn());
            int index = 0;
            List<BufferedDataContainer> containers = new ArrayList<BufferedDataContainer>();
            for (DataRow row : splitTable) {
                // Rows are grouped by the string form of the cell, so cells that print alike share
                // one job. Groups get job indices in the order they first appear in the table.
                final String value = row.getCell(splitIndex).toString();
                if (!m_groupToJobIndex.containsKey(value)) {
                    m_groupToJobIndex.put(value, index++);
                    final BufferedDataContainer container =
                        exec.createDataContainer(splitTable.getSpec(), false, 0);
                    containers.add(container);
                }
                containers.get(m_groupToJobIndex.get(value)).addRowToTable(row);
            }
            // The requested job count is discarded for group splits; exactly one job is created
            // per distinct value.
            numOfJobs = m_groupToJobIndex.size();
            m_splitInputTables = new BufferedDataTable[numOfJobs];
            for (int i = 0; i < m_splitInputTables.length; i++) {
                final BufferedDataContainer container = containers.get(i);
                container.close();
                m_splitInputTables[i] = container.getTable();
            }
        } else {
            // all other splitting methods are based n-jobs/rows_per_chunk
            // => to avoid unnecessary split jobs the number of jobs is updated
            // if less rows than jobs exists
            m_nrRows = splitTable.size();
            // With 10 rows and 3 jobs this gives 3 rows per chunk and a remainder of 1, so the
            // first table gets 4 rows and the other two get 3 each. With 2 rows and 5 jobs the
            // quotient is 0, so the job count drops to 2 with one row each.
            m_rowsPerChunk = splitTable.size() / numOfJobs;
            if (m_rowsPerChunk < 1) {
                // new number of jobs is the amount of rows we have
                numOfJobs = (int)splitTable.size();
                // but every input table will just have on row
                m_rowsPerChunk = 1;
            }

            // Calculate how many rows will be left over because of the rounding
            // If not zero, we will put one more row into the first n input
            // tables, n = rows_left_over
            long rowsRemaining = splitTable.size() % numOfJobs;

            // create n input tables
            m_splitInputTables = new BufferedDataTable[numOfJobs];
            CloseableRowIterator iterator = splitTable.iterator();
            int i;
            // The loop runs until the input is exhausted rather than up to numOfJobs; the row
            // counts computed above make both end together.
            for (i = 0; iterator.hasNext(); i++) {
                // create a new input table for every job split via
                // BufferedDataContainer
                exec.setMessage("Creating split table, chunk " + i + "/" + numOfJobs);
                BufferedDataContainer split =
                    exec.createDataContainer(splitTable.getSpec(), false, 0);
                // The loop condition compares before it counts, so exactly m_rowsPerChunk rows go
                // into each table before the extra row is considered.
                int rowsInTable = 0;
                // fill input table with m_rowsPerChunk amount of rows
                while (rowsInTable++ < m_rowsPerChunk) {
                    assert iterator.hasNext() : "Not enough rows in iterator";
                    split.addRowToTable(iterator.next());
                }
                // add a row if there are rows remaining
                if (rowsRemaining > i) {
                    // Because i counts tables from 0, the first rowsRemaining tables each take one
                    // extra row, which keeps the total equal to the size of the split table.
                    split.addRowToTable(iterator.next());
                }
                // add the created input table to the array
                split.close();
                m_splitInputTables[i] = split.getTable();
            }
            assert (i == numOfJobs) : "Wrong number of jobs";
        }

        return numOfJobs;
    }

    /**
     * Searches any native node in the workflow
     *
     * @param wfm
     * @return NativeNodeContainer if found, otherwise null
     */
    private NativeNodeContainer findNativeNode(final WorkflowManager wfm) {
        // This is a depth-first search into metanodes and subnodes; it returns the first native
        // node in iteration order, or null if there is none.
        for (NodeContainer nc : wfm.getNodeContainers()) {
            if (nc instanceof NativeNodeContainer) {
                return (NativeNodeContainer)nc;
            } else if (nc instanceof WorkflowManager) {
                NativeNodeContainer nnc = findNativeNode((WorkflowManager)nc);
                if (nnc != null) {
                    return nnc;
                }
            } else if (nc instanceof SubNodeContainer) {
                NativeNodeContainer nnc = findNativeNode(((SubNodeContainer)nc).getWorkflowManager());
                if (nnc != null) {
                    return nnc;
                }
            }
        }
        return null;
    }


    /**
     * Returns an execution monitor which can be used for the current node container.
     *
     * @return an execution monitor
     */
    private ExecutionMonitor createExecutionMonitor() {
        // single nodes other than subnodes provide their own execution context
        if (m_nc instanceof SingleNodeContainer && !(m_nc instanceof SubNodeContainer)) {
            // Subnodes and workflow managers get a plain monitor instead.
            return ((SingleNodeContainer)m_nc).createExecutionContext();
        }
        return new ExecutionMonitor();
    }

    /**
     * Throws an exception if the execution is cancelled
     *
     * @throws CanceledExecutionException
     */
    private synchronized void checkCanceled() throws CanceledExecutionException {
        if (m_isCanceled) {
            throw new CanceledExecutionException();
        }
    }

    /**
     * Creates an execution result in which all outputs of the given node container are inactive.
     *
     * @param nodeContainer
     * @return the inactive execution result, or null for unsupported node containers
     */
    private NodeContainerExecutionResult createInactiveExecutionResult(final NodeContainer nodeContainer) {
        // if the node container is a native node
        if (nodeContainer instanceof NativeNodeContainer) {
            NativeNodeContainer nc = (NativeNodeContainer)nodeContainer;
            NativeNodeContainerExecutionResult nResult = new NativeNodeContainerExecutionResult();
            NodeExecutionResult result = new NodeExecutionResult();
            PortObjectSpec[] spec = new PortObjectSpec[nc.getNrOutPorts()];
            PortObject[] data = new PortObject[nc.getNrOutPorts()];
            // every spec is an inactive branch spec except the flow variable
            // port
            spec[0] = FlowVariablePortObjectSpec.INSTANCE;
            data[0] = FlowVariablePortObject.INSTANCE;
            for (int i = 1; i < spec.length; i++) {
                spec[i] = InactiveBranchPortObjectSpec.INSTANCE;
                data[i] = InactiveBranchPortObject.INSTANCE;
            }
            result.setPortObjectSpecs(spec);
            result.setPortObjects(data);
            // if inner node is the virtual out node we have to set the
            // internal port objects
            if (nc.getNodeModel() instanceof VirtualSubNodeOutputNodeModel) {
                // The virtual output node's inputs, minus its flow variable port, become its
                // internal objects; 3 input ports give 2 inactive entries.
                PortObject[] internalData = new PortObject[nc.getNrInPorts() - 1];
                for (int i = 0; i < internalData.length; i++) {
                    internalData[i] = InactiveBranchPortObject.INSTANCE;
                }
                result.setInternalHeldPortObjects(internalData);
            }
            nResult.setNodeExecutionResult(result);
            nResult.setSuccess(true);
            return nResult;
        } else if (nodeContainer instanceof SubNodeContainer) {
            // or a subnode container
            SubNodeContainer nc = (SubNodeContainer)nodeContainer;
            SubnodeContainerExecutionResult sResult = new SubnodeContainerExecutionResult(nc.getID());
            sResult.setSuccess(true);
            // execution result is just the result of the workflow manager
            // within the subnode container
            sResult.setWorkflowExecutionResult((WorkflowExecutionResult)createInactiveExecutionResult(nc
                .getWorkflowManager()));
            return sResult;
        } else if (nodeContainer instanceof WorkflowManager) {
            // or a workflow manager itself which might contain an array of
            // node executions results
            WorkflowManager nc = (WorkflowManager)nodeContainer;
            WorkflowExecutionResult wResult = new WorkflowExecutionResult(nc.getID());
            wResult.setSuccess(true);
            // execution result is the result of all containers inside the
            // workflow manager
            for (NodeContainer innerNode : nc.getNodeContainers()) {
                wResult.addNodeExecutionResult(innerNode.getID(), createInactiveExecutionResult(innerNode));
            }
            return wResult;
        }
        // Other container types yield null, which then becomes a null entry in an enclosing
        // workflow result.
        return null;
    }

    /**
     * Join all tables of the output of the sub nodes.
     *
     * @param snc
     * @param successIdx
     * @return one joined table per output port of the sub node
     * @throws Exception
     */
    private BufferedDataTable[] joinSplitSubNodeResults(final SubNodeContainer snc, final int successIdx)
        throws Exception {
        final WorkflowManager wfm = snc.getWorkflowManager();
        final NativeNodeContainer vOut =
            (NativeNodeContainer)wfm.getNodeContainer(snc.getVirtualOutNodeID(), NativeNodeContainer.class, true);

        // The flow variable input port of the virtual output node is excluded, matching the
        // internal objects that node holds.
        int nrPorts = vOut.getNrInPorts() - 1;
        BufferedDataTable[][] tables = new BufferedDataTable[nrPorts][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new BufferedDataTable[m_clusterJobs.length];
        }

        // for every cluster job
        for (int i = 0; i < m_clusterJobs.length; i++) {
            // A failed job has no result; its tables stay null and are skipped when joined.
            if (m_clusterJobs[i].getExecutionResult() == null) {
                continue;
            }
            final NativeNodeContainerExecutionResult nResult =
                getVOutResultFromSubNodeResult((SubnodeContainerExecutionResult)m_clusterJobs[i]
                    .getExecutionResult(), m_clusterJobs[i].getVOutNodeID());

            // get all internal port objects and save them in the table array
            // according to their port number
            final PortObject[] internalObjects = nResult.getNodeExecutionResult().getInternalHeldPortObjects();
            for (int j = 0; j < tables.length; j++) {
                // Any non-table output from any job aborts the merge, and loadExecutionResult then
                // reports FAILURE.
                if (!(internalObjects[j] instanceof BufferedDataTable)) {
                    throw new Exception("Only tables are supported as output");
                }
                // Tables are indexed by port and then by job, so concatenation keeps the job
                // order.
                tables[j][i] = (BufferedDataTable)internalObjects[j];
            }
        }
        final BufferedDataTable[] finalTables = new BufferedDataTable[tables.length];

        // concatenate them all to one table per out port
        for (int i = 0; i < finalTables.length; i++) {
            finalTables[i] = joinResultTables(tables[i], vOut.createExecutionContext(), successIdx, i == 0);
        }

        return finalTables;
    }

    /**
     * Joins all tables to one table
     *
     * @param tablesToJoin
     * @param exec
     * @param successIdx
     * @param withSuccessColumn
     * @return the joined table
     * @throws CanceledExecutionException
     */
    private BufferedDataTable joinResultTables(final BufferedDataTable[] tablesToJoin, final ExecutionContext exec,
        final int successIdx, final boolean withSuccessColumn) throws CanceledExecutionException {

        // Unlike the native path, row IDs are renamed only when the setting asks for it; no
        // collision test is made.
        return concatenateTables(tablesToJoin, exec, m_settings.getSplitSettings().isUniquifyRowIDs());
    }

    /**
     * Returns the execution result of the virtual out node of a sub node container
     *
     * @param subResult
     * @param vOutID
     * @return the execution result of the virtual out node
     */
    private NativeNodeContainerExecutionResult getVOutResultFromSubNodeResult(
        final SubnodeContainerExecutionResult subResult, final NodeID vOutID) {
        final Map<NodeID, NodeContainerExecutionResult> wfmResults =
            subResult.getWorkflowExecutionResult().getExecutionResultMap();
        final NodeContainerExecutionResult result = wfmResults.get(vOutID);
        // The check is an assertion only; with assertions disabled, a missing entry is returned as
        // null.
        assert result != null && result instanceof NativeNodeContainerExecutionResult;
        return (NativeNodeContainerExecutionResult)result;
    }

}
