/* Stand-in for the host's core: read access to a node's settings. */
package org.knime.core.node;

import org.knime.core.node.config.ConfigRO;

/** Read access to node settings. */
public interface NodeSettingsRO extends ConfigRO {

    NodeSettingsRO getNodeSettings(String key) throws InvalidSettingsException;
}
