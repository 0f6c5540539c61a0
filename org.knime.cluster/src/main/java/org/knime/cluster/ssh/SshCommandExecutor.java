package org.knime.cluster.ssh;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.ExecutionResult;

/**
 * Runs shell commands over a shared SSH client. Each call holds one permit of the shared semaphore
 * for as long as its session is open.
 */
public class SshCommandExecutor implements CommandExecutor {

	private final SSHClient m_sshClient;

	private final Semaphore m_semaphore;

	public SshCommandExecutor(final SSHClient sshClient,
			final Semaphore semaphore) {
		m_sshClient = sshClient;
		m_semaphore = semaphore;
	}

	@Override
	public ExecutionResult runCommand(final String command,
			final String... parameters) throws IOException {
		try {
			m_semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		try {
			Session session = m_sshClient.startSession();
			ExecutionResult result = new DefaultExecutionResult(null, null, 127);
			try {
				String fullCommand = command;
				for (String parameter : parameters) {
					// Only parameters are quoted; the command string is sent as is, so it may
					// contain shell syntax.
					fullCommand += " " + quoteArgument(parameter);
				}
				Session.Command cmd = session.exec(fullCommand);
				// The output is read while the command runs, so it never fills the channel window;
				// then the command's end is awaited before its exit status is read.
				String stdout = IOUtils.readFully(cmd.getInputStream())
						.toString();
				String stderr = IOUtils.readFully(cmd.getErrorStream())
						.toString();
				cmd.join();
				int exitStatus = cmd.getExitStatus();

				result = new DefaultExecutionResult(stdout, stderr, exitStatus);
			} finally {
				// The session is closed before the outer finally releases the permit.
				session.close();
			}
			return result;
		} finally {
			m_semaphore.release();
		}
	}

	/**
	 * Quotes a single argument for a POSIX shell so that it is passed on
	 * literally.
	 */
	private static String quoteArgument(final String argument) {
		// Example: it's becomes 'it'\''s', and a null argument becomes 'null'.
		return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
	}

}
