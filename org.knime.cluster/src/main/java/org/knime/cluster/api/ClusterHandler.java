package org.knime.cluster.api;

import java.io.BufferedWriter;
import java.io.IOException;

import org.knime.cluster.util.JobStatus;

/**
 * Interface to allow implementations e.g. to startup spark clusters or the like.
 *
 */
public interface ClusterHandler {

    /**
     * Converts the provided script (and settings) into a scheduler specific job script and schedules the execution.
     *
     * @param commandExecutor to execute command on the corresponding cluster
     * @param jobName the name of the job (maybe the integration allows to view that name somewhere)
     * @param script the execution script containing
     * @return a cluster specific job id of the scheduled job
     * @throws IOException if something breaks
     */
    String scheduleJob(final CommandExecutor commandExecutor, final String jobName, final String script)
        throws IOException;

    /**
     * Checks the status of the provided job.
     *
     * @param commandExecutor to execute command on the corresponding cluster
     * @param jobId the cluster specific job id returned by the scheduled method.
     * @return the current job status
     * @throws IOException if something breaks
     */
    JobStatus checkJobStatus(final CommandExecutor commandExecutor, final String jobId) throws IOException;

    /**
     * Cancels the execution and cleanup all resources allocated for this job (although the cleanup method will be
     * called afterwards normally anyway)
     *
     * @param commandExecutor to execute command on the corresponding cluster
     * @param jobId the cluster specific job id returned by the scheduled method.
     * @throws IOException if something breaks
     */
    void cancelJob(final CommandExecutor commandExecutor, final String jobId) throws IOException;

    /**
     * Must be called to cleanup remaining cluster job specific files or other resources.
     *
     * @param commandExecutor to execute command on the corresponding cluster
     * @param jobId the cluster specific job id returned by the scheduled method.
     * @throws IOException if something breaks
     */
    void cleanup(final CommandExecutor commandExecutor, final String jobId) throws IOException;

    /**
     * Allows to add custom code to the very beginning of the bash-script executing the KNIME CLI commands on the
     * cluster. This may e.g. used to set some additional variables before knime is started.
     *
     * @param writer to write the custom code to
     * @throws IOException if something breaks
     */
    default void addToBashScriptInBeginning(final BufferedWriter writer) throws IOException {
        // no default implementation
    }

    /**
     * The settings for the customizable executor node should be provided before their use (such that it can be reused).
     *
     * @param settings the settings of the customizable executor node
     */
    default void setExecutorNodeSettings(final ClusterJobSubSettings settings) {
        // no default implementation
    }

}
