/*
 * Runs a split node through the SSH Executor and checks that the job folders it creates are
 * removed again. The job-folder base is given as a relative path, so the test first opens its own
 * SSH connection, reads the remote home directory with pwd, and creates the base there. The count
 * pre-script must leave two lines in the counter for two chunks. The base is deleted after each
 * test.
 */
package org.knime.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.knime.cluster.ExecutionFixture.configure;
import static org.knime.cluster.ExecutionFixture.files;
import static org.knime.cluster.ExecutionFixture.keys;
import static org.knime.cluster.ExecutionFixture.lines;
import static org.knime.cluster.ExecutionFixture.settings;
import static org.knime.cluster.ExecutionFixture.table;
import static org.knime.cluster.ExecutionFixture.values;
import static org.knime.cluster.jobmanager.ClusterJobSplitSettings.SPLIT_TYPE_NUMBER_CHUNKS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.cluster.ExecutionFixture.Run;
import org.knime.cluster.ssh.SshConnection;
import org.knime.cluster.ssh.executor.SshExecutorConfiguration;
import org.knime.core.node.workflow.NodeContainer.State;

/** A split node through the Cluster Executor with the SSH Executor over SSH to root@localhost (issue 5). */
class SshExecutionTest {

    /**
     * Fresh per test; its name also makes the relative job-folder name unique.
     */
    @TempDir
    Path m_tmp;

    @BeforeAll
    static void startPlatform() throws Exception {
        ExecutionFixture.startPlatform();
    }

    /** The job folders' base, given relative, so it lies in root's home on the cluster side. */
    private Path m_jobs;

    /**
     * Files.delete fails on a non-empty folder, so any job folder left behind makes this teardown
     * throw.
     */
    @AfterEach
    void removeJobs() throws Exception {
        // Still null when the test failed before the folder was created.
        if (m_jobs != null) {
            Files.delete(m_jobs);
        }
    }

    @Test
    void splitNodeRunsOverSshAndItsJobFoldersAreRemoved() throws Exception {
        final Path relative = Path.of("e2e-jobs-" + m_tmp.getFileName());
        final Path counter = m_tmp.resolve("counter");
        final SshExecutorConfiguration config =
            configure(new SshExecutorConfiguration(), relative, ExecutionFixture.count(counter));
        ExecutionFixture.overSsh(config);
        // The connection is used only for pwd and is closed in finally even if the command throws.
        final SshConnection connection = config.getSshConfiguration().openConnection();
        try {
            final String home = connection.createCommandExecutor().runCommand("pwd").getStandardOutput().trim();
            // Creates the folder on the local file system at the remote home path, which relies on
            // the SSH host sharing this file system.
            m_jobs = Files.createDirectory(Path.of(home).resolve(relative));
        } finally {
            connection.close();
        }
        ExecutionFixture.store(config);
        final Run run = ExecutionFixture.run(settings(SPLIT_TYPE_NUMBER_CHUNKS, 2), table(values(4, -1)));
        assertEquals(State.EXECUTED, run.node().getState());
        assertEquals(keys(0, 4, ""), run.keys(1));
        assertEquals(2, lines(counter).size());
        assertEquals(List.of(), files(m_jobs));
    }
}
