package org.knime.cluster.util;

/**
 * The type of connection used.
 *
 */
public enum ConnectionType {
    /**
     * These two values are the only connection types.
     */
    LOCAL, SSH
}
