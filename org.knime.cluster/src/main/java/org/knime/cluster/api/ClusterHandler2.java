package org.knime.cluster.api;

import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * A {@link ClusterHandler} that can load and save its own settings.
 *
 */
public interface ClusterHandler2 extends ClusterHandler {

    /**
     *
     * @param config to load the values from
     */
    void load(ConfigRO config);

    /**
     *
     * @param config to save the values to
     */
    void save(ConfigWO config);

}
