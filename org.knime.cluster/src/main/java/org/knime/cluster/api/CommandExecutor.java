package org.knime.cluster.api;

import java.io.IOException;

/**
 * Allows to execute command on the corresponding cluster connection.
 */
public interface CommandExecutor {

    /**
     * Allows to execute commands on the underlying cluster connection.
     *
     * @param command the command to execute
     * @param arguments the arguments of the command
     * @return executionResult the result of the execution
     * @throws IOException if something breaks
     */
    ExecutionResult runCommand(String command, String... arguments) throws IOException;

}
