/* Stand-in for the host's core: read access to a settings tree. */
package org.knime.core.node.config;

import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

/** Read access to a tree of typed entries and sub-configs. */
public interface ConfigRO {

    String getKey();
    boolean containsKey(String key);
    Set<String> keySet();
    String getString(String key) throws InvalidSettingsException;
    String getString(String key, String def);
    boolean getBoolean(String key) throws InvalidSettingsException;
    boolean getBoolean(String key, boolean def);
    int getInt(String key) throws InvalidSettingsException;
    int getInt(String key, int def);
    long getLong(String key) throws InvalidSettingsException;
    long getLong(String key, long def);
    String[] getStringArray(String key) throws InvalidSettingsException;
    String[] getStringArray(String key, String... def);
    ConfigRO getConfig(String key) throws InvalidSettingsException;
}
