package org.knime.cluster;

import java.util.List;

/**
 * Read-only repository of cluster configurations. The repository can be accessed by
 * {@link ClusterConfigurationRepository#getRepository() the static method} and changed by
 * {@link ClusterConfigurationRepository#getRepositoryCopy() obtaining a modifiable copy} and then setting the (updated)
 * repository object via {@link ClusterConfigurationRepository#setRepository(ClusterConfigurationRepository)}.
 */
public interface ClusterConfigurationRepositoryRO {
    /**
     * Gets a list of the names of the configurations in this repository.
     *
     * @return the configurations
     */
    List<String> getConfigurationNames();

    /**
     * Gets the configuration named <code>name</code> from this repository. <b>Caution:</b> Don't modify that
     * configuration because there is no copy - you'll modify this repository's configuration.
     *
     * @param name the name of the configuration to get
     * @return the configuration or <code>null</code> if there is no such one.
     */
    ClusterConfigurationRO getConfiguration(String name);
}
