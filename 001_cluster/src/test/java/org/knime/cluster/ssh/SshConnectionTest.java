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
import org.junit.jupiter.api.io.TempDir;
import org.knime.cluster.api.ExecutionResult;

/** Commands and SFTP as root with the key file, and password login, against the local sshd. */
class SshConnectionTest {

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
        m_connection = config.openConnection();
        return m_connection.createCommandExecutor().runCommand(command, args);
    }

    @Test
    void outputErrorOutputAndExitCode() throws IOException {
        final ExecutionResult result = run(LocalSshd.root(), "sh", "-c", "echo out; echo err >&2; exit 3");
        assertAll(() -> assertEquals("out\n", result.getStandardOutput()),
            () -> assertEquals("err\n", result.getErrorOutput()), () -> assertEquals(3, result.getReturnCode()));
    }

    @Test
    void argumentIsPassedLiterally() throws IOException {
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
        final String tmp = run(LocalSshd.root(), "mktemp", "-d").getStandardOutput().trim();
        final String remote = tmp + "/job";
        final FileTransferService transfer = m_connection.createFileTransferService();
        assertFalse(transfer.exists(remote));
        transfer.upload(local.resolve("job").toFile(), remote);
        assertTrue(transfer.exists(remote + "/sub/data.txt"));
        transfer.download(remote, local.resolve("back").toFile());
        assertEquals(contents(local.resolve("job")), contents(local.resolve("back")));
        transfer.remove(tmp);
        assertFalse(transfer.exists(tmp));
    }

    @Test
    void passwordLogin() throws Exception {
        final ExecutionResult result = run(LocalSshd.testUser(null), "id", "-un");
        assertEquals("clustertest\n", result.getStandardOutput());
    }

    @Test
    void wrongPasswordFailsOnFirstCommand() throws Exception {
        // openConnection only logs the failed login; the unauthenticated client refuses the command
        final IllegalStateException e =
            assertThrows(IllegalStateException.class, () -> run(LocalSshd.testUser("not-the-password"), "id", "-un"));
        assertEquals("Not authenticated", e.getMessage());
    }

    /** @return relative path to content of every file below the folder */
    private static Map<String, String> contents(final Path dir) throws IOException {
        final Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (final Path f : (Iterable<Path>)walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(f).toString(), Files.readString(f));
            }
        }
        return files;
    }
}
