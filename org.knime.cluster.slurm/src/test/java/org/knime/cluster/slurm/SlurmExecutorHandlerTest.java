/*
 * Tests the Slurm Executor's cluster handler directly, running its commands on this machine. Each
 * test instance has its own configuration, which configure fills with a padded prefix and
 * partition and with this host's short name as node. header() and script() create handlers from
 * that configuration to write the #SBATCH lines. The header test needs no cluster; the others are
 * skipped unless /usr/bin/sbatch is executable. Those submit real jobs, poll checkJobStatus until
 * FINISHED, and read names and states through squeue -t all. They cover sbatch options from the
 * configuration and the node settings, the counting of job names, cancelling only the handler's
 * own job, and the error from a rejected submission.
 */
package org.knime.cluster.slurm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.local.LocalCommandExecutor;
import org.knime.cluster.util.JobStatus;

import host.HostPlatform;

/** The Slurm Executor's handler: script header, sbatch command line, status mapping, cancel, rejected submission. */
class SlurmExecutorHandlerTest {

    /**
     * One command executor shared by the tests and the static helpers.
     */
    private static final LocalCommandExecutor LOCAL = new LocalCommandExecutor();

    /** Unique per test JVM, so jobs of other test runs on the same cluster never match. */
    private static final String PREFIX = "t6-" + ProcessHandle.current().pid();

    @TempDir
    Path m_dir;

    /**
     * JUnit creates a new instance for each test, so changes a test makes here never reach another
     * test.
     */
    private final SlurmExecutorConfiguration m_config = new SlurmExecutorConfiguration();

    /** The running platform, as in the program: {@link JobStatus} finds its icons through it. */
    @BeforeAll
    static void startPlatform() throws Exception {
        HostPlatform.start(new File("target/workspace"));
    }

    @BeforeEach
    void configure() {
        // The spaces around prefix and partition test trimming: the header expects "-p debug", and
        // job names must match the prefix with no spaces.
        m_config.setJobNamePrefix(" " + PREFIX + " ");
        m_config.setClusterPartition(" debug ");
        // The -w line then names this machine, so jobs can run on the one-node cluster.
        m_config.setClusterNode(hostName());
    }

    @Test
    void headerHasOutputPartitionAndNodeLinesOnlyWhenSet() throws IOException {
        // With everything set, the lines come in this order: output, partition, node.
        assertEquals("#SBATCH --output=/dev/null\n#SBATCH -p debug\n#SBATCH -w " + hostName() + "\n", header());
        // A blank partition and an empty node each drop their line, leaving only the output line.
        m_config.setClusterPartition("  ");
        m_config.setClusterNode("");
        assertEquals("#SBATCH --output=/dev/null\n", header());
    }

    @Test
    void sbatchGetsJobNameAndConfigurationAndNodeParameters() throws Exception {
        assumeSlurm();
        // Set in the configuration, while the handler gets --export and --time as node parameters;
        // the job's script shows that all three reached sbatch.
        m_config.setSbatchParameter("--comment=cfg");
        final Path out = m_dir.resolve("out.txt");
        final ClusterHandler handler = handler("--export=ALL,FROM_NODE=yes", "--time=7");
        // sleep 2 keeps the job alive, so the first status read below can only be QUEUED or
        // RUNNING.
        final String job = handler.scheduleJob(LOCAL, script("sleep 2\necho \"$SLURM_JOB_NAME $FROM_NODE\" >" + out
            + "\nscontrol show job $SLURM_JOB_ID | grep -oE '(Comment|TimeLimit)=[^ ]*' >>" + out), m_dir.toString());
        final String name = name(job);
        assertTrue(name.matches(PREFIX + "_\\d+"), name);
        final JobStatus first = handler.checkJobStatus(LOCAL, job);
        assertTrue(first == JobStatus.QUEUED || first == JobStatus.RUNNING, first.name());
        awaitFinished(handler, job, 60);
        // --export=ALL,FROM_NODE=yes gives the job FROM_NODE=yes, and --time=7 means 7 minutes,
        // shown by scontrol as TimeLimit=00:07:00.
        assertEquals(List.of(name + " yes", "TimeLimit=00:07:00", "Comment=cfg"), Files.readAllLines(out));
        // the number after the prefix counts up with each submission
        final String next = handler.scheduleJob(LOCAL, script("true"), m_dir.toString());
        // For example, a first name ending in _5 requires the next name to end in _6; the number
        // is read after the prefix and its underscore.
        assertEquals(PREFIX + "_" + (Integer.parseInt(name.substring(PREFIX.length() + 1)) + 1), name(next));
        awaitFinished(handler, next, 60);
    }

    /** Another instance's job of the same name (a restart counts from 1 again) is neither read nor cancelled. */
    @Test
    void runningJobIsCancelledAndThenReadsFinished() throws Exception {
        assumeSlurm();
        final ClusterHandler handler = handler();
        final String job = handler.scheduleJob(LOCAL, script("sleep 60"), m_dir.toString());
        // A second job with the same name, submitted straight through sbatch; --parsable prints
        // just its job id.
        final String other =
            LOCAL.runCommand("sbatch", "--parsable", "-J", name(job), script("sleep 60")).getStandardOutput().trim();
        final long end = System.currentTimeMillis() + 30_000;
        JobStatus status;
        // Waits up to 30 s for RUNNING, allowing only QUEUED meanwhile, so the cancel below hits a
        // running job.
        while ((status = handler.checkJobStatus(LOCAL, job)) != JobStatus.RUNNING) {
            assertEquals(JobStatus.QUEUED, status);
            assertTrue(System.currentTimeMillis() < end, "job never started");
            Thread.sleep(300);
        }
        handler.cancelJob(LOCAL, job);
        awaitFinished(handler, job, 30);
        // A plain squeue no longer lists the cancelled job.
        assertEquals("", LOCAL.runCommand("squeue", "-h", "-j", job).getStandardOutput());
        // squeue without -t hides cancelled jobs, so the handler reads a cancelled job as FINISHED
        assertEquals("CA", LOCAL.runCommand("squeue", "-h", "-t", "all", "-j", job, "-o", "%t").getStandardOutput()
            .trim());
        // The same-named job must still be running (R) or pending (PD), so the handler cancelled
        // by job id and not by name.
        assertTrue(LOCAL.runCommand("squeue", "-h", "-j", other, "-o", "%t").getStandardOutput().matches("R\n|PD\n"));
        LOCAL.runCommand("scancel", other);
    }

    /** @return the Slurm job name of the job, also once it has ended */
    private static String name(final String job) throws IOException {
        // -t all also lists ended jobs, so the name can still be read after the job finishes.
        return LOCAL.runCommand("squeue", "-h", "-t", "all", "-j", job, "-o", "%j").getStandardOutput().trim();
    }

    @Test
    void rejectedSubmissionThrowsWithSbatchError() throws Exception {
        assumeSlurm();
        // A partition the cluster lacks makes sbatch refuse the job; the handler must throw an
        // IOException that carries sbatch's error text.
        m_config.setClusterPartition("nosuch");
        final ClusterHandler handler = handler();
        final String script = script("true");
        final IOException e = assertThrows(IOException.class,
            () -> handler.scheduleJob(LOCAL, script, m_dir.toString()));
        assertTrue(e.getMessage().startsWith("Submitting of slurm job failed."), e.getMessage());
        assertTrue(e.getMessage().contains("Error output: sbatch: error: invalid partition specified: nosuch"),
            e.getMessage());
    }

    /**
     * Each call creates a handler from the current configuration, so changes a test makes before
     * the call take effect.
     */
    private ClusterHandler handler(final String... nodeParameters) {
        final SlurmExecutorNodeSettings settings = new SlurmExecutorNodeSettings();
        settings.setParameters(nodeParameters);
        final ClusterHandler handler = m_config.createClusterHandler();
        handler.setExecutorNodeSettings(settings);
        return handler;
    }

    private String header() throws IOException {
        final StringWriter text = new StringWriter();
        // Closing the writer flushes its buffer into the StringWriter before the text is read.
        try (BufferedWriter writer = new BufferedWriter(text)) {
            handler().addToBashScriptInBeginning(writer);
        }
        return text.toString();
    }

    /** Writes a job script as the executor does: shebang, the handler's header lines, then the body. */
    private String script(final String body) throws IOException {
        // Created inside the test's temp directory, so JUnit removes it afterwards.
        final Path script = Files.createTempFile(m_dir, "job", ".sh");
        try (BufferedWriter writer = Files.newBufferedWriter(script)) {
            writer.write("#!/bin/bash\n");
            handler().addToBashScriptInBeginning(writer);
            writer.write(body + "\n");
        }
        return script.toString();
    }

    /**
     * Polls every 300 ms; any status other than QUEUED, RUNNING or FINISHED fails at once, and
     * still not FINISHED after the given seconds (60 means 60000 ms) fails with the last status.
     */
    private static void awaitFinished(final ClusterHandler handler, final String job, final int seconds)
        throws Exception {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        JobStatus status;
        while ((status = handler.checkJobStatus(LOCAL, job)) != JobStatus.FINISHED) {
            assertTrue(status == JobStatus.QUEUED || status == JobStatus.RUNNING, job + ": " + status);
            if (System.currentTimeMillis() > end) {
                fail(job + " still " + status + " after " + seconds + " s");
            }
            Thread.sleep(300);
        }
    }

    /**
     * Wraps IOException as unchecked so the helper can be called from configure and from inside
     * expressions.
     */
    private static String hostName() {
        try {
            return LOCAL.runCommand("hostname", "-s").getStandardOutput().trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assumeSlurm() {
        // Checks only this fixed path, not the PATH, before any test that submits jobs.
        Assumptions.assumeTrue(new File("/usr/bin/sbatch").canExecute(), "sbatch not installed");
    }
}
