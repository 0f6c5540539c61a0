package org.knime.cluster.api;

/**
 * The result of a executed command.
 */
public interface ExecutionResult {

    /**
     * @return the returned standard output message
     */
    String getStandardOutput();

    /**
     * @return the returned error message
     */
    String getErrorOutput();

    /**
     * @return the returned exit code
     */
    int getReturnCode();
}
