package org.knime.cluster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;
import org.osgi.framework.Bundle;

/**
 * A repository of cluster configurations. The repository can be accessed by {@link #getRepository() the static method}
 * and changed by {@link #getRepositoryCopy() obtaining a modifiable copy} and then setting the (updated) repository
 * object via {@link #setRepository(ClusterConfigurationRepository)}.
 */
public class ClusterConfigurationRepository implements ClusterConfigurationRepositoryRO {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterConfigurationRepository.class);

    /** The instance of the repository. */
    private static ClusterConfigurationRepository instance;

    /**
     * Sets up the repository. Should only happen during on start-up of knime, else the repository may be in
     * inconsistent state. Reads the content of the cluster preferences in to the repository.
     */
    public static void initialize() {
        // If load() throws, this instance stays installed, possibly empty and without the testing
        // configuration.
        instance = new ClusterConfigurationRepository();
        try {
            instance.load();
        } catch (InvalidSettingsException e) {
            LOGGER.error("Could not load previously stored cluster configurations", e);
        }

    }

    /** Each instance is responsible for loading it's settings. */
    private ClusterConfigurationRepository() {
        // nothing to do here
    }

    /**
     * Small static accessor to the repository. The repository is immutable as long as this method is used to change it.
     *
     * @return the repository
     */
    public static ClusterConfigurationRepositoryRO getRepository() {
        // Returns null until initialize() has run.
        return instance;
    }

    /**
     * Creates a distinct repository instance with the same content as the repository stored by cluster preferences. It
     * is the only possibility to create a modifiable version of the repository. Changing it here won't affect the
     * actually used repository until {@link #setRepository(ClusterConfigurationRepository)} is called with the updated
     * repository instance.
     *
     * @return the repository copy, which can be changed safely
     */
    public static ClusterConfigurationRepository getRepositoryCopy() {
        // Built from the preferences, not from the current instance. It only matches the instance
        // because setRepository() saves every change.
        ClusterConfigurationRepository copy = new ClusterConfigurationRepository();
        try {
            copy.load();
        } catch (InvalidSettingsException e) {
            LOGGER.error("Could not load previously stored cluster configurations", e);
        }
        return copy;
    }

    /**
     * Replaces the internally stored repository with the given one and saves the new repository to the cluster
     * preferences.
     *
     * @param repository the repository to store in the cluster preferences
     *
     * @throws InvalidSettingsException if the {@link #save()} fails
     */
    public static void setRepository(final ClusterConfigurationRepository repository) throws InvalidSettingsException {
        // The new instance is used even if save() below throws; then the preferences keep the old
        // content.
        instance = repository;
        // save() briefly removes and re-adds the testing configuration on the shared instance.
        instance.save();
    }

    /** The name to the cluster configuration. */
    private final Map<String, ClusterConfiguration> m_nameToClusterConfiguration = new TreeMap<>();

    /**
     * Loads the repository from the preferences.
     *
     * @throws InvalidSettingsException if settings in the preferences are invalid
     */
    private void load() throws InvalidSettingsException {

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        final String key = "SettingsXML";
        final String input = store.getString(key);

        // An absent key yields an empty string, so a fresh installation ends up with at most the
        // testing configuration.
        if (!input.isEmpty()) {

            NodeSettingsRO settings;
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));
                settings = NodeSettings.loadFromXML(is);
            } catch (IOException e) {
                throw new InvalidSettingsException(e);
            }

            String[] names = settings.getStringArray("Names");

            List<ClusterConfiguration> configurations = new ArrayList<>(names.length);

            for (String name : names) {
                String integration = settings.getString(name + "Integration");
                ClusterFactory factory = ClusterFactoryRepository.factoryOf(integration);
                // An entry whose integration is not registered is dropped from memory. The next
                // save() therefore removes it from the preferences too.
                if (factory == null) {
                    LOGGER.error("Could not load configuration with name " + name
                        + ". The integration for " + integration + " could not be found.");
                    continue;

                }
                ClusterConfiguration configuration = factory.createClusterConfiguration();

                ConfigRO config = settings.getConfig(name);
                try {
                    // A configuration that fails to load is only logged, so the remaining entries
                    // still load.
                    configuration.load(config);
                    configurations.add(configuration);
                } catch (InvalidSettingsException e) {
                    LOGGER.error("Could not load cluster configuration " + name, e);
                }

            }

            // Entries reach the map only after every name was read. A missing "Names" or
            // "...Integration" key therefore throws with the map still empty.
            for (ClusterConfiguration configuration : configurations) {
                // Keyed by the loaded configuration's own name, not by the stored name. If two
                // entries load with the same name, the later one wins.
                m_nameToClusterConfiguration.put(configuration.getName(), configuration);
            }

        }

        // Runs after the stored entries are put, so the testing configuration replaces any stored
        // entry with the same name. It is skipped if anything above throws.
        addTestingConfiguration();

    }

    /**
     * Saves the repository to the preferences.
     *
     * @throws InvalidSettingsException if the repository can't be saved
     */
    private void save() throws InvalidSettingsException {

        // Removes the testing configuration first so that it is never written to the preferences.
        // It is re-added at the end of this method.
        removeTestingConfiguration();

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        final String key = "SettingsXML";

        NodeSettings settings = new NodeSettings("ClusterConfigurationRepository");

        Set<String> names = m_nameToClusterConfiguration.keySet();
        settings.addStringArray("Names", names.toArray(new String[names.size()]));

        for (ClusterConfiguration configuration : m_nameToClusterConfiguration.values()) {
            try {
                // The integration is stored under the name plus a suffix: "grid" is stored as
                // "gridIntegration", next to a config named "grid". load() reads back these same
                // keys.
                settings.addString(configuration.getName() + "Integration", configuration.getIntegrationName());

                ConfigWO config = settings.addConfig(configuration.getName());
                configuration.save(config);
            } catch (InvalidSettingsException e) {
                LOGGER.error("Could not save configuration " + configuration.getName(), e);
            }
        }

        final String output;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            settings.saveToXML(os);
            output = new String(os.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new InvalidSettingsException(e);
        }

        store.setValue(key, output);

        // Restores the testing configuration that was removed at the start, so the in-memory
        // repository matches what load() produces. If the XML step above throws, this line is not
        // reached and the configuration stays removed.
        addTestingConfiguration();

    }

    /** The name to add for the testing configuration, if the testing bundle is available. */
    private static final String TESTING_CONFIGURATION_NAME = "testing_auto_config";

    /**
     * If the testing bundle is available a testing configuration is automatically added to the repository.
     *
     * If a testing configuration is already contained, it is replaced by a new one.
     */
    private void addTestingConfiguration() {
        Bundle plugin = Platform.getBundle("org.knime.cluster.testing");
        if (plugin != null) {
            LOGGER.info("Testing Executor found: Adding a configuration for it.");

            // Requires a factory named "Testing Executor" whenever the testing bundle is present.
            ClusterFactory testingFactory = ClusterFactoryRepository.factoryOf("Testing Executor");
            ClusterConfiguration testingConfig = testingFactory.createClusterConfiguration();
            testingConfig.setName(TESTING_CONFIGURATION_NAME);
            m_nameToClusterConfiguration.put(testingConfig.getName(), testingConfig);
        }
    }

    /**
     * If the testing bundle is available the testing configuration is removed from the repository.
     *
     * If no such configuration is contained, nothing happens.
     */
    private void removeTestingConfiguration() {
        Bundle plugin = Platform.getBundle("org.knime.cluster.testing");
        // Only removed while the bundle is present, the same condition under which it is added.
        if (plugin != null && m_nameToClusterConfiguration.containsKey(TESTING_CONFIGURATION_NAME)) {
            LOGGER.info("Testing Executor found: Removing it's configuration so it won't get saved.");

            m_nameToClusterConfiguration.remove(TESTING_CONFIGURATION_NAME);
        }
    }

    /**
     * Gets the list of the names of the repository' configurations.
     *
     * @return The configurations names
     */
    @Override
    public List<String> getConfigurationNames() {
        // A sorted copy of the names; changing it leaves the repository untouched.
        return new ArrayList<String>(m_nameToClusterConfiguration.keySet());
    }

    /**
     * Gets the repository configuration with the given name.
     *
     * @param name the name of the configuration to get
     * @return the corresponding configuration
     */
    @Override
    public ClusterConfigurationRO getConfiguration(final String name) {
        return m_nameToClusterConfiguration.get(name);
    }

    /**
     * Gets a copy of the configuration with the given name. The copy has the same content as the original, so it can be
     * changed at will.
     *
     * @param name the name of the configuration to get
     * @return a copy of the configuration with the given name
     */
    public ClusterConfiguration getConfigurationCopy(final String name) {
        ClusterConfiguration configuration = m_nameToClusterConfiguration.get(name);
        // The name must be in the repository, otherwise the lookup returns null and this line
        // fails.
        ClusterConfiguration copy = ClusterFactoryRepository.factoryOf(configuration.getIntegrationName())
            .createClusterConfiguration();
        // The copy is made by a save/load round trip through temporary settings, so it shares no
        // state with the original.
        NodeSettings settings = new NodeSettings("temp");
        try {
            configuration.save(settings);
        } catch (InvalidSettingsException e) {
            // add() validates every configuration, so a save failure is treated as a programming
            // error.
            throw new RuntimeException(
                "Coding error: Settings should never end up in the repository if they are not valid", e);
        }
        try {
            copy.load(settings);
            return copy;
        } catch (InvalidSettingsException e) {
            throw new RuntimeException("Coding error: Settings saved by " + configuration.getClass().getSimpleName()
                + " could not be loaded by the same class again", e);
        }
    }

    /**
     * Convenience method for adding a configuration. If a configuration with the same name already exists it is
     * overwritten.
     *
     * @param clusterConfiguration the configuration to add
     *
     * @throws InvalidSettingsException if checking the settings of the configuration results in an exception
     */
    public void add(final ClusterConfiguration clusterConfiguration) throws InvalidSettingsException {

        // check it for inconsistencies
        clusterConfiguration.checkIfSettingsAreValid();

        // add it to map
        m_nameToClusterConfiguration.put(clusterConfiguration.getName(), clusterConfiguration);
    }

    /**
     * Removes the configuration with the name from the repository.
     *
     * @param name the name of the configuration to remove
     */
    public void remove(final String name) {
        // Removing an unknown name does nothing.
        m_nameToClusterConfiguration.remove(name);
    }

}
