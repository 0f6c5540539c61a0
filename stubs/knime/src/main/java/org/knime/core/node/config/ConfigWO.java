/* Stand-in for the host's core: write access to a settings tree. */
package org.knime.core.node.config;

/** Write access to a tree of typed entries and sub-configs; adding a key again replaces its entry. */
public interface ConfigWO {

    String getKey();
    void addString(String key, String value);
    void addBoolean(String key, boolean value);
    void addInt(String key, int value);
    void addLong(String key, long value);
    void addStringArray(String key, String... values);
    Config addConfig(String key);
}
