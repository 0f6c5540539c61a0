package org.knime.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.knime.core.node.NodeLogger;

/** A repository of available cluster integrations. */
public class ClusterFactoryRepository {

    /** The logger used to output messages. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterFactoryRepository.class);

    /** Maps the integration name to the cluster factory. */
    private static final Map<String, ClusterFactory> nameToClusterFactory = new TreeMap<>();

    /** Initialize repository with all registered cluster integrations. */
    public static void initialize() {

        // Reads every contribution to the "org.knime.cluster" extension point. Calling this again
        // re-puts them over the existing entries.
        IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor("org.knime.cluster");
        for (IConfigurationElement config : configs) {
            try {
                // Instantiates the class given by the contribution's "factory" attribute.
                Object executable = config.createExecutableExtension("factory");
                // Contributions whose class is not a ClusterFactory are ignored without a log
                // entry.
                if (executable instanceof ClusterFactory) {
                    ClusterFactory factory = (ClusterFactory)executable;
                    String name = config.getAttribute("name");
                    // Factories with the same name replace each other, the last contribution wins.
                    // The TreeMap keeps names sorted.
                    nameToClusterFactory.put(name, factory);
                }
            } catch (CoreException e) {
                // A failing contribution is only logged; the remaining ones are still registered.
                LOGGER.error(e.getMessage(), e);
            }
        }

    }

    /**
     * Gets the list of registered cluster factory names.
     *
     * @return the factory's names
     */
    public static List<String> getClusterFactoryNames() {
        return new ArrayList<>(nameToClusterFactory.keySet());
    }

    /**
     * Get the factory registered at the given name.
     *
     * @param name the name of the factory to get
     * @return the factory or <code>null</code> if no factory is registered for the given name.
     */
    public static ClusterFactory factoryOf(final String name) {
        // Also null before initialize() has run.
        return nameToClusterFactory.get(name);
    }

    /**
     * Gets the number of registered factories.
     *
     * @return the number
     */
    public static int numberOfFactories() {
        return nameToClusterFactory.size();
    }

}
