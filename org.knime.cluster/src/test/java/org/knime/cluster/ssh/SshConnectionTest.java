/*
 * Integration tests of SshConnection against a local sshd, skipped by assumption when its key file
 * is missing. The run helper opens a connection and keeps it in m_connection, so a test can reuse
 * it for further commands or a file transfer service; it is closed after each test. The tests
 * cover standard output, error output and exit code, and output larger than the channel window.
 * They also cover literal argument passing, a recursive upload, download and remove with a
 * symbolic link, and password login that succeeds and fails.
 */
package org.knime.cluster.ssh;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.knime.cluster.api.ExecutionResult;

/** Commands and SFTP as root with the key file, and password login, against the local sshd. */
class SshConnectionTest {

    /**
     * Set by run and closed after each test; it stays null when a test ends before connecting.
     */
    private SshConnection m_connection;

    @BeforeEach
    void assumeSshd() {
        LocalSshd.assumeRunning();
    }

    @AfterEach
    void close() throws IOException {
        if (m_connection != null) {
            m_connection.close();
        }
    }

    private ExecutionResult run(final SshConfiguration config, final String command, final String... args)
        throws IOException {
        // Later steps of the same test reach this connection through m_connection.
        m_connection = config.openConnection();
        return m_connection.createCommandExecutor().runCommand(command, args);
    }

    @Test
    void outputErrorOutputAndExitCode() throws IOException {
        // sh -c gives one command that writes to both streams and exits with 3, so all three parts
        // of the result are checked.
        final ExecutionResult result = run(LocalSshd.root(), "sh", "-c", "echo out; echo err >&2; exit 3");
        assertAll(() -> assertEquals("out\n", result.getStandardOutput()),
            () -> assertEquals("err\n", result.getErrorOutput()), () -> assertEquals(3, result.getReturnCode()));
    }

    /** More output than the channel window holds, read while the command runs. */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void largeOutputIsReadWhileTheCommandRuns() throws IOException {
        // seq 1 600000 prints about 4 MB; the timeout turns a hang from undrained output into a
        // failure.
        final ExecutionResult result = run(LocalSshd.root(), "seq", "1", "600000");
        assertEquals(600000, result.getStandardOutput().lines().count());
        assertEquals(0, result.getReturnCode());
    }

    @Test
    void argumentIsPassedLiterally() throws IOException {
        // A shell would change the quote, the dollar sign, the backticks and the asterisk, so
        // identical output shows the argument reached printf untouched.
        final String text = "it's $HOME; `id` *";
        final ExecutionResult result = run(LocalSshd.root(), "printf", "%s", text);
        assertEquals(text, result.getStandardOutput());
        assertEquals(0, result.getReturnCode());
    }

    @Test
    void uploadExistsDownloadRemove(@TempDir final Path local) throws IOException {
        final Path sub = Files.createDirectories(local.resolve("job/sub"));
        Files.writeString(sub.resolve("data.txt"), "nested\n");
        Files.writeString(sub.resolveSibling("top.txt"), "top");
        // mktemp -d prints the new directory followed by a newline, hence trim.
        final String tmp = run(LocalSshd.root(), "mktemp", "-d").getStandardOutput().trim();
        final String remote = tmp + "/job";
        final FileTransferService transfer = m_connection.createFileTransferService();
        // The job folder does not exist yet inside the fresh directory.
        assertFalse(transfer.exists(remote));
        transfer.upload(local.resolve("job").toFile(), remote);
        assertTrue(transfer.exists(remote + "/sub/data.txt"));
        transfer.download(remote, local.resolve("back").toFile());
        // Comparing maps from relative path to content checks that both the nested structure and
        // the file contents survived the round trip.
        assertEquals(contents(local.resolve("job")), contents(local.resolve("back")));
        // a link to a directory is removed, not its target's content
        m_connection.createCommandExecutor().runCommand("sh", "-c", "mkdir \"$0/target\" && touch \"$0/target/kept\" "
            + "&& ln -s \"$0/target\" \"$0/job/link\"", tmp);
        // remove has to delete job recursively, including the link, without descending into
        // target.
        transfer.remove(remote);
        assertFalse(transfer.exists(remote));
        // kept still existing shows that the link itself was deleted and not followed.
        assertTrue(transfer.exists(tmp + "/target/kept"));
        // Removes the temporary directory, which now holds only target.
        transfer.remove(tmp);
        assertFalse(transfer.exists(tmp));
    }

    @Test
    void passwordLogin() throws Exception {
        final ExecutionResult result = run(LocalSshd.testUser(null), "id", "-un");
        assertEquals("clustertest\n", result.getStandardOutput());
    }

    @Test
    void wrongPasswordFailsToOpen() throws Exception {
        final SshConfiguration config = LocalSshd.testUser("not-the-password");
        // A wrong password makes openConnection throw instead of returning a connection, so
        // m_connection stays null.
        final IllegalStateException e = assertThrows(IllegalStateException.class, config::openConnection);
        assertEquals("Connection to ssh host failed: Exhausted available authentication methods", e.getMessage());
    }

    /** @return relative path to content of every file below the folder */
    private static Map<String, String> contents(final Path dir) throws IOException {
        final Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // The cast turns the stream's iterator into an Iterable, so the IOException from
            // readString can propagate out of a plain loop.
            for (final Path f : (Iterable<Path>)walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(f).toString(), Files.readString(f));
            }
        }
        return files;
    }
}
