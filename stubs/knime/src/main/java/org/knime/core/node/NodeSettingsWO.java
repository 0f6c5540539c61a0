/* Stand-in for the host's core: write access to a node's settings. */
package org.knime.core.node;

import org.knime.core.node.config.ConfigWO;

/** Write access to node settings. */
public interface NodeSettingsWO extends ConfigWO {

    NodeSettingsWO addNodeSettings(String key);
}
