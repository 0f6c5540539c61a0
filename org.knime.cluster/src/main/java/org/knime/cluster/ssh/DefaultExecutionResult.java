/*
 * Holds the outcome of one remote command as an unchangeable value: its standard output, error
 * output and exit code, each set once in the constructor and only read afterwards.
 */
package org.knime.cluster.ssh;

import org.knime.cluster.api.ExecutionResult;

public class DefaultExecutionResult implements ExecutionResult {

	private final String m_standardOutput;

	private final String m_errorOutput;

	private final int m_returnCode;

	public DefaultExecutionResult(final String standardOutput,
			final String errorOutput, final int returnCode) {
		m_standardOutput = standardOutput;
		m_errorOutput = errorOutput;
		m_returnCode = returnCode;
	}

	@Override
	public String getStandardOutput() {
		return m_standardOutput;
	}

	@Override
	public String getErrorOutput() {
		return m_errorOutput;
	}

	@Override
	public int getReturnCode() {
		return m_returnCode;
	}

}
