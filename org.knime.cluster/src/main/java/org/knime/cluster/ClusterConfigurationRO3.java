package org.knime.cluster;

/**
 * Cluster Configuration read-only part that supports storing additional VM arguments.
 */
public interface ClusterConfigurationRO3 extends ClusterConfigurationRO2 {
    /**
     * Returns the VM arguments that will be passed to KNIME when submitting a job.
     *
     * @return the arguments as a single {@link String}
     */
    String getVMArguments();
}
