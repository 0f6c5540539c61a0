/*
 * Wraps a CommandExecutor so that each command is appended to one job's command log in a
 * StatusObserver. Before delegating it logs a separator line, a millisecond timestamp and the
 * joined command. Afterwards it logs trimmed standard output and error output when they are not
 * empty, then returns the unchanged result.
 */
package org.knime.cluster.status;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.knime.cluster.StatusObserver;
import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.ExecutionResult;

public class ObserveableCommandExecutor implements CommandExecutor {

	private final CommandExecutor m_executor;
	private final StatusObserver m_observer;
	private final int m_jobIndex;
	
	public ObserveableCommandExecutor(CommandExecutor executor, StatusObserver observer, int jobIndex) {
		m_executor = executor;
		m_observer = observer;
		m_jobIndex = jobIndex;
	}
	
	@Override
	public ExecutionResult runCommand(String command, String... parameters) throws IOException {
		String fullCommand = command;
		// Parameters are joined with single spaces, so ("chmod", "u+x", "run.sh") becomes "chmod
		// u+x run.sh".
		for (String parameter : parameters)
			fullCommand += " " + parameter;
		m_observer.addToCommandLog(m_jobIndex, "-----------------------");
		m_observer.addToCommandLog(m_jobIndex, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()));
		m_observer.addToCommandLog(m_jobIndex, "Command:\n" + fullCommand.trim());
		// If the delegate throws, the command is already logged but no output entries follow.
		ExecutionResult result = m_executor.runCommand(command, parameters);
		String output = result.getStandardOutput().trim();
		String error = result.getErrorOutput().trim();
		if (!output.isEmpty()) {
			m_observer.addToCommandLog(m_jobIndex, "Output:\n" + output);			
		}
		if (!error.isEmpty()) {
			m_observer.addToCommandLog(m_jobIndex, "Error Output:\n" + error);			
		}
		return result;
	}
}
