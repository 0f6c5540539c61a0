package org.knime.cluster;

/**
 * Cluster Configuration that supports to pass an VM arguments.
 */
public interface ClusterConfiguration3 extends ClusterConfiguration2, ClusterConfigurationRO3 {
    /**
     * Sets the VM arguments that will be used for executing KNIME.
     *
     * @param value the VM arguments as a single string
     */
    void setVMArguments(String value);
}
