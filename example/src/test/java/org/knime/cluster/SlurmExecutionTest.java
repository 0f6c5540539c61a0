/*
 * Runs a split node end to end through the Cluster Executor with a Slurm Executor configuration,
 * and skips the whole class when no sbatch is on the PATH. Each test gets a fresh jobs folder and
 * a counter file under its temp directory, and the configuration's pre-script writes to the
 * counter so the test can see how many jobs reached it and what Slurm named them. One test cancels
 * a run while its two jobs are queued and polls squeue until none of this JVM's jobs remain. The
 * other runs to completion locally and over SSH. Both require that no files remain in the jobs
 * folder afterwards.
 */
package org.knime.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.knime.cluster.ExecutionFixture.configure;
import static org.knime.cluster.ExecutionFixture.files;
import static org.knime.cluster.ExecutionFixture.keys;
import static org.knime.cluster.ExecutionFixture.lines;
import static org.knime.cluster.ExecutionFixture.settings;
import static org.knime.cluster.ExecutionFixture.table;
import static org.knime.cluster.ExecutionFixture.values;
import static org.knime.cluster.jobmanager.ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.cluster.ExecutionFixture.Run;
import org.knime.cluster.slurm.SlurmExecutorConfiguration;
import org.knime.core.node.workflow.NodeContainer.State;

/** A split node through the Cluster Executor with the Slurm Executor on the one-node cluster of .ci/slurm (issue 6). */
class SlurmExecutionTest {

    /** Unique per test JVM, so only this run's jobs are looked for in the queue. */
    private static final String PREFIX = "e2e-" + ProcessHandle.current().pid();

    /**
     * JUnit injects a new directory for each test, so the jobs folder and the counter never carry
     * over between tests.
     */
    @TempDir
    Path m_tmp;

    /**
     * Base folder for the job folders, created anew in folders() for each test; every test ends by
     * requiring it to be empty.
     */
    private Path m_jobs;

    /**
     * Only resolved and never created here, so the file exists only once a job's pre-script writes
     * to it.
     */
    private Path m_counter;

    @BeforeAll
    static void startPlatform() throws Exception {
        // Looks for an executable sbatch in every PATH entry; if the assumption fails, the class
        // is reported as skipped rather than failed.
        Assumptions.assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .anyMatch(dir -> Files.isExecutable(Path.of(dir, "sbatch"))), "no sbatch: run .ci/slurm");
        // Called only after the assumption holds, so a machine without Slurm never starts the
        // platform.
        ExecutionFixture.startPlatform();
    }

    @BeforeEach
    void folders() throws Exception {
        m_jobs = Files.createDirectory(m_tmp.resolve("jobs"));
        m_counter = m_tmp.resolve("counter");
    }

    @Test
    void cancelledExecutionLeavesNoJobInTheQueue() throws Exception {
        ExecutionFixture.store(slurm(ExecutionFixture.sleepAfterStart(m_counter)));
        // Two chunks, so exactly two jobs are expected in the queue.
        final Run run = ExecutionFixture.start(settings(SPLIT_TYPE_NUMBER_CHUNKS, 2), table(values(4, -1)));
        ExecutionFixture.awaitLines(m_counter, 2);
        // Both jobs must be queued under this run's prefix before the cancel, or the later empty
        // queue would prove nothing.
        assertEquals(2, queued().size());
        run.cancel();
        assertFalse(run.await());
        // Polls at most 100 times at 100 ms, about 10 s, and stops early once the queue is empty;
        // the loop itself never fails, the assertion below does.
        for (int i = 0; i < 100 && !queued().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), queued());
        assertEquals(List.of(), files(m_jobs));
    }

    /** Over LOCAL, and over SSH to root@localhost; the jobs note their Slurm job names. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void splitNodeRunsThroughSlurm(final boolean overSsh) throws Exception {
        // Each job appends its Slurm job name to the counter; the path is single-quoted so spaces
        // in the temp path stay one shell word.
        final SlurmExecutorConfiguration config = slurm("echo \"$SLURM_JOB_NAME\" >> '" + m_counter + "'");
        if (overSsh) {
            // Must run before store so that the stored configuration carries the SSH connection.
            ExecutionFixture.overSsh(config);
        }
        ExecutionFixture.store(config);
        final Run run = ExecutionFixture.run(settings(SPLIT_TYPE_NUMBER_CHUNKS, 2), table(values(4, -1)));
        assertEquals(State.EXECUTED, run.node().getState());
        assertEquals(keys(0, 4, ""), run.keys(1));
        final List<String> names = lines(m_counter);
        // Exactly one name per chunk, each with this run's prefix and an underscore; the supplier
        // builds the failure message only when needed.
        assertTrue(names.size() == 2 && names.stream().allMatch(n -> n.startsWith(PREFIX + "_")), names::toString);
        assertEquals(List.of(), files(m_jobs));
    }

    /**
     * Adds the run-unique prefix, which queued() filters on, and the partition "debug" to the
     * fixture's base configuration.
     */
    private SlurmExecutorConfiguration slurm(final String preScript) {
        final SlurmExecutorConfiguration config = configure(new SlurmExecutorConfiguration(), m_jobs, preScript);
        config.setJobNamePrefix(PREFIX);
        config.setClusterPartition("debug");
        return config;
    }

    /** @return the names of this run's jobs in squeue */
    private static List<String> queued() throws Exception {
        // -h drops the header and -o %j prints only the job name, one per line; stderr is merged
        // so any error text ends up in the assertion message.
        final Process squeue = new ProcessBuilder("squeue", "-h", "-o", "%j").redirectErrorStream(true).start();
        final String out = new String(squeue.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is read in full before waitFor so the process cannot block on a full pipe; a
        // nonzero exit fails the test and shows that output.
        assertEquals(0, squeue.waitFor(), out);
        return out.lines().filter(name -> name.startsWith(PREFIX)).toList();
    }
}
