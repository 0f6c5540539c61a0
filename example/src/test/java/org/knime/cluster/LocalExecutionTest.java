/*
 * End-to-end tests of the cluster job manager running a Failed Rows Splitter through an SSH
 * Executor configuration on a LOCAL connection. Each test first stores a configuration whose
 * pre-script steers the jobs: it counts them, fails the job whose input holds the marker, or
 * sleeps so the jobs can be cancelled. The tests then check the node state, the row keys on both
 * outputs, the FailedRows variable and the counter file. They also check that the base folder of
 * the job folders is left empty.
 */
package org.knime.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.knime.cluster.ExecutionFixture.configure;
import static org.knime.cluster.ExecutionFixture.failOnMarker;
import static org.knime.cluster.ExecutionFixture.files;
import static org.knime.cluster.ExecutionFixture.keys;
import static org.knime.cluster.ExecutionFixture.lines;
import static org.knime.cluster.ExecutionFixture.run;
import static org.knime.cluster.ExecutionFixture.settings;
import static org.knime.cluster.ExecutionFixture.table;
import static org.knime.cluster.ExecutionFixture.values;
import static org.knime.cluster.jobmanager.ClusterJobSplitSettings.SPLIT_TYPE_CHUNK_SIZE;
import static org.knime.cluster.jobmanager.ClusterJobSplitSettings.SPLIT_TYPE_GROUP;
import static org.knime.cluster.jobmanager.ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.cluster.ExecutionFixture.Run;
import org.knime.cluster.jobmanager.ClusterJobManagerFactory;
import org.knime.cluster.jobmanager.ClusterJobSettings;
import org.knime.cluster.ssh.executor.SshExecutorConfiguration;
import org.knime.cluster.status.StatusViewObserver;
import org.knime.cluster.util.JobStatus;
import org.knime.cluster.workspace.none.NoneWorkspaceConfiguration;
import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeContainer.State;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.NodeMessage;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionStatus;

/** Executions through the Cluster Executor with the SSH Executor over a LOCAL connection (issue 4). */
class LocalExecutionTest {

    /**
     * JUnit creates a new temporary folder for each test, so no job folders or counter files carry
     * over between tests.
     */
    @TempDir
    Path m_tmp;

    /** The configuration's workflow directory: the base folder of the job folders. */
    private Path m_jobs;

    /** Gets a line per attempt of a job that the pre-script makes fail (or per started job). */
    private Path m_counter;

    @BeforeAll
    static void startPlatform() throws Exception {
        ExecutionFixture.startPlatform();
    }

    /**
     * The counter file is not created here. lines() treats a missing file as zero lines, so a run
     * where no job writes to it counts as zero.
     */
    @BeforeEach
    void folders() throws Exception {
        m_jobs = Files.createDirectory(m_tmp.resolve("jobs"));
        m_counter = m_tmp.resolve("counter");
    }

    @Test
    void oneJobPassesTheInputAndRemovesItsJobFolder() throws Exception {
        store("");
        // With split type 0 there is no split. values(4, -1) puts no marker in the table, so all
        // four rows pass through.
        final Run run = run(settings(0, 0), table(values(4, -1)));
        assertEquals(State.EXECUTED, run.node().getState());
        assertEquals(keys(0, 4, ""), run.keys(1));
        assertEquals(List.of(), run.keys(2));
        assertNull(run.failedRows());
        assertEquals(List.of(), files(m_jobs));
    }

    @Test
    void splitByNumberOfJobsJoinsInInputOrderKeepingRowIds() throws Exception {
        store(ExecutionFixture.count(m_counter));
        // The count pre-script writes one line per job, so three lines prove that three jobs ran.
        assertEquals(keys(0, 10, ""), run(settings(SPLIT_TYPE_NUMBER_CHUNKS, 3), table(values(10, -1))).keys(1));
        assertEquals(3, lines(m_counter).size());
        assertEquals(List.of(), files(m_jobs));
    }

    @Test
    void splitByRowsPerJobAppendsTheJobIndexWhenAsked() throws Exception {
        store("");
        // Chunks of 5 rows over 10 rows make two jobs. With uniquify set, the keys get the suffix
        // _0 for job 0 and _1 for job 1.
        final ClusterJobSettings settings = settings(SPLIT_TYPE_CHUNK_SIZE, 5);
        settings.getSplitSettings().setUniquifyRowIDs(true);
        assertEquals(Stream.concat(keys(0, 5, "_0").stream(), keys(5, 10, "_1").stream()).toList(),
            run(settings, table(values(10, -1))).keys(1));
    }

    @Test
    void splitByGroupJoinsTheGroupsInOrderOfFirstAppearance() throws Exception {
        store("");
        // Group a (Rows 0, 2 and 4) appears first and group b (Rows 1 and 3) second. The output
        // keeps that group order, not the input row order.
        assertEquals(List.of("Row0", "Row2", "Row4", "Row1", "Row3"),
            run(settings(SPLIT_TYPE_GROUP, 0), table("a", "b", "a", "b", "a")).keys(1));
    }

    /** 10 rows in 3 jobs hold rows 0-3, 4-6 and 7-9; job 1 fails on every attempt. */
    @Test
    void failedJobIsRetriedThenNamedByItsRowsInFailedRows() throws Exception {
        store(failOnMarker(m_counter));
        // values(10, 5) puts the marker in Row5. Ten rows in three jobs give 4, 3 and 3 rows, so
        // Row5 falls in job 1.
        final BufferedDataTable input = table(values(10, 5));
        final ClusterJobSettings settings = settings(SPLIT_TYPE_NUMBER_CHUNKS, 3);
        settings.getFailSettings().setNumberOfRetries(1);
        final Run run = run(settings, input);
        // One retry gives two attempts of the failing job, and each attempt writes one line. The
        // succeeding jobs write none.
        assertEquals(2, lines(m_counter).size());
        assertEquals(State.EXECUTED, run.node().getState());
        assertEquals(NodeMessage.Type.WARNING, run.node().getNodeMessage().getMessageType());
        assertEquals("Split remote job(s) failed. Result may be incomplete or contain missing values.",
            run.node().getNodeMessage().getMessage());
        assertEquals("[4-6]", run.failedRows());
        final List<String> kept = Stream.concat(keys(0, 4, "").stream(), keys(7, 10, "").stream()).toList();
        assertEquals(kept, run.keys(1));
        // The in-process splitter reads FailedRows "[4-6]" over the flow variable connection, so
        // it splits the input the same way as the cluster run.
        final NativeNodeContainer splitter = run.splitInProcess(input);
        assertEquals(kept, Run.keys(splitter, 1));
        assertEquals(keys(4, 7, ""), Run.keys(splitter, 2));
        assertEquals(List.of(), files(m_jobs));
    }

    @Test
    void failedGroupIsNamedAsColumnAndValue() throws Exception {
        store(failOnMarker(m_counter));
        final BufferedDataTable input = table("a", ExecutionFixture.MARKER, "a", "b", ExecutionFixture.MARKER);
        // Rows 1 and 4 form the marker group, so only that one job fails. No retry is set, and the
        // counter gets a single line.
        final Run run = run(settings(SPLIT_TYPE_GROUP, 0), input);
        assertEquals(1, lines(m_counter).size());
        assertEquals("value:" + ExecutionFixture.MARKER, run.failedRows());
        // Kept groups stay in order of first appearance: a (Rows 0 and 2), then b (Row3).
        assertEquals(List.of("Row0", "Row2", "Row3"), run.keys(1));
        final NativeNodeContainer splitter = run.splitInProcess(input);
        assertEquals(List.of("Row0", "Row2", "Row3"), Run.keys(splitter, 1));
        assertEquals(List.of("Row1", "Row4"), Run.keys(splitter, 2));
    }

    /** The node fails; the executor that runs it reports a failure, not a cancellation. */
    @Test
    void failIfOneFailsFailsTheExecution() throws Exception {
        store(failOnMarker(m_counter));
        final ClusterJobSettings settings = settings(SPLIT_TYPE_NUMBER_CHUNKS, 2);
        // Job 0 holds Row0, which carries the marker. With failIfOneFails set, that one failure
        // fails the whole node.
        settings.getSplitSettings().setFailIfOneFails(true);
        final BufferedDataTable input = table(values(4, 0));
        final Run run = run(settings, input);
        assertNotEquals(State.EXECUTED, run.node().getState());
        assertEquals(NodeMessage.Type.ERROR, run.node().getNodeMessage().getMessageType());
        assertNull(run.keys(1));
        assertEquals(List.of(), files(m_jobs));
        // Runs the same configuration and settings again through a ClusterExecutor built directly,
        // to read its own status. The ports are the flow variable port and the data input.
        final ClusterExecutor executor = new ClusterExecutor(run.node(),
            new PortObject[]{FlowVariablePortObject.INSTANCE, input},
            ClusterConfigurationRepository.getRepository().getConfiguration(ExecutionFixture.CONFIG), settings,
            new StatusViewObserver());
        executor.prepareExecution();
        try {
            assertEquals(NodeContainerExecutionStatus.FAILURE, executor.execute(Executors.newCachedThreadPool()));
        } finally {
            // cleanup runs in finally, so job folders are removed even when the assertion fails.
            executor.cleanup();
        }
    }

    /** The jobs' scripts are ended, and no job folder is left. */
    @Test
    void cancelledExecutionFailsAndLeavesNoJobFolder() throws Exception {
        store(ExecutionFixture.sleepAfterStart(m_counter));
        // start returns without waiting, so the test can cancel while the jobs sleep.
        final Run run = ExecutionFixture.start(settings(SPLIT_TYPE_NUMBER_CHUNKS, 2), table(values(4, -1)));
        // Both jobs have started once each has written its line. awaitLines waits at most a
        // minute.
        ExecutionFixture.awaitLines(m_counter, 2);
        run.cancel();
        // await returns executeAndWait's result, which is false for an execution that did not end
        // executed.
        assertFalse(run.await());
        assertNotEquals(State.EXECUTED, run.node().getState());
        assertEquals(List.of(), files(m_jobs));
        // Any surviving process whose command line mentions the job base folder would mean a job
        // script was not ended.
        assertFalse(ProcessHandle.allProcesses()
            .anyMatch(p -> p.info().commandLine().orElse("").contains(m_jobs.toString())), "a job script runs on");
    }

    /** Job 0 succeeds, job 1 fails: what a fresh manager holds after loadInternals is what the first one saved. */
    @Test
    void statusOfTheJobsSurvivesSaveAndLoadInternals() throws Exception {
        store(failOnMarker(m_counter));
        // Two jobs over four rows hold Rows 0-1 and 2-3. The marker is in Row3, so job 0 finishes
        // and job 1 fails.
        final Run run = run(settings(SPLIT_TYPE_NUMBER_CHUNKS, 2), table(values(4, 3)));
        final Path saved = Files.createDirectory(m_tmp.resolve("saved"));
        final Path again = Files.createDirectory(m_tmp.resolve("again"));
        run.manager().saveInternals(new ReferencedFile(saved.toFile()));
        final NodeExecutionJobManager fresh = new ClusterJobManagerFactory().getInstance();
        fresh.loadInternals(new ReferencedFile(saved.toFile()));
        // A fresh manager that loads and saves again must write the same statusobserver.xml text.
        // This shows that load restores everything that save writes.
        fresh.saveInternals(new ReferencedFile(again.toFile()));
        final String file = "statusobserver.xml";
        assertEquals(Files.readString(saved.resolve(file)), Files.readString(again.resolve(file)));
        final StatusViewObserver observer = new StatusViewObserver();
        try (InputStream in = Files.newInputStream(again.resolve(file))) {
            observer.load(NodeSettings.loadFromXML(in));
        }
        assertArrayEquals(new JobStatus[]{JobStatus.FINISHED, JobStatus.FAILED}, observer.getStatuses());
        final String[] ids = observer.getIds();
        // Each job gets a numeric id, and the two ids differ.
        assertTrue(ids[0].matches("\\d+") && ids[1].matches("\\d+"), String.join(" ", ids));
        assertNotEquals(ids[0], ids[1]);
        for (int i = 0; i < 2; i++) {
            // Each command log shows a command line under the job base folder.
            assertTrue(observer.getCommandLogs()[i].contains("Command:\n" + m_jobs), observer.getCommandLogs()[i]);
        }
        // Only job 0 succeeded, so only its output log and getKnimeLogs entry are checked for
        // content.
        assertTrue(observer.getOutputLogs()[0].contains("EXECUTED"), observer.getOutputLogs()[0]);
        assertFalse(observer.getKnimeLogs()[0].isEmpty());
    }

    /** The pre-script fails the job unless its script starts the launcher copied into the workspace. */
    @Test
    void noneWorkspaceWithCopyRunsTheCopiedLauncher() throws Exception {
        final Path workspace = Files.createDirectory(m_tmp.resolve("workspace"));
        // The pre-script greps its own job script ($0) for a line starting with the quoted path of
        // the launcher copy, followed by a space. If no such line is found it exits 1, so the job
        // fails.
        final SshExecutorConfiguration config = configure(new SshExecutorConfiguration(), m_jobs,
            "grep -q \"^'" + workspace + "/knime/knime' \" \"$0\" || exit 1");
        // The workflow directory is set empty. Only the workspace folder is asserted on below.
        config.setWorkflowDirectoryPath("");
        final NoneWorkspaceConfiguration none = new NoneWorkspaceConfiguration();
        none.setWorkspaceName(workspace.toString());
        none.setCopyKnimeToWorkspace(true);
        config.setWorkspaceConfiguration(none);
        ExecutionFixture.store(config);
        final Run run = run(settings(0, 0), table(values(2, -1)));
        assertEquals(State.EXECUTED, run.node().getState());
        assertTrue(Files.isExecutable(workspace.resolve("knime/knime")));
        // Besides the copied launcher folder, nothing is left in the workspace.
        assertEquals(List.of("knime"), files(workspace));
    }

    /**
     * Stores the default configuration for these tests: a LOCAL SSH Executor with job folders
     * under m_jobs and the given pre-script.
     */
    private void store(final String preScript) throws Exception {
        ExecutionFixture.store(configure(new SshExecutorConfiguration(), m_jobs, preScript));
    }
}
