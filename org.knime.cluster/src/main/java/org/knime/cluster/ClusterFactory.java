package org.knime.cluster;

/** This factory is used to create implementations of ClusterConfiguration. */
public interface ClusterFactory {

    /**
     * Creates an initialized cluster configuration.
     *
     * @return a newly created empty cluster configuration
     */
    ClusterConfiguration createClusterConfiguration();
}
