package org.knime.cluster.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.ExecutionResult;
import org.knime.cluster.ssh.DefaultExecutionResult;

/**
 * Runs commands on this machine. Each argument is passed literally, as {@link org.knime.cluster.ssh.SshCommandExecutor}
 * does over SSH, and the call waits for the command to end.
 */
public class LocalCommandExecutor implements CommandExecutor {

    @Override
    public ExecutionResult runCommand(final String command, final String... arguments) throws IOException {
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(command);
        commandLine.addAll(Arrays.asList(arguments));
        final Process process = new ProcessBuilder(commandLine).start();
        process.getOutputStream().close();
        // Both streams are drained by threads of their own, so a command filling one pipe cannot block, and this
        // thread waits where an interrupt reaches it.
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        final Thread outputReader = startReader(process.getInputStream(), stdout);
        final Thread errorReader = startReader(process.getErrorStream(), stderr);
        try {
            final int exitCode = process.waitFor();
            outputReader.join();
            errorReader.join();
            return new DefaultExecutionResult(stdout.toString(StandardCharsets.UTF_8),
                stderr.toString(StandardCharsets.UTF_8), exitCode);
        } catch (InterruptedException e) {
            // A cancelled job interrupts this thread; the command and all it started are ended with it.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Command interrupted: " + command, e);
        }
    }

    private static Thread startReader(final InputStream stream, final ByteArrayOutputStream target) {
        final Thread reader = new Thread(() -> {
            try (InputStream in = stream) {
                in.transferTo(target);
            } catch (IOException e) {
                // the stream ends when the process is destroyed
            }
        }, "Command-Output-Reader");
        reader.setDaemon(true);
        reader.start();
        return reader;
    }
}
