package org.knime.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.knime.cluster.api.WorkspaceFactory;
import org.knime.core.node.NodeLogger;

/**
 * Registry of WorkspaceFactories as provided by extension points
 * 
 */
public class WorkspaceFactoryRepository {
	
    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkspaceFactoryRepository.class);

	/**
	 * The TreeMap keeps the names sorted, so getWorkspaceFactoryNames lists them in natural string
	 * order.
	 */
	private static final Map<String, WorkspaceFactory> nameToWorkspaceFactory = new TreeMap<String, WorkspaceFactory>();
	
	/**
	 * Initialize registry of factories
	 */
	public static void initialize() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.knime.cluster.workspace");

		for (IConfigurationElement config : configs) {
			try {
				Object o = config.createExecutableExtension("factory");
				// Extensions whose factory is not a WorkspaceFactory are skipped silently, and one
				// that cannot be created is logged and skipped. A repeated name replaces the
				// earlier factory.
				if (o instanceof WorkspaceFactory) {
					WorkspaceFactory factory = (WorkspaceFactory) o;
					String name = config.getAttribute("name");
					nameToWorkspaceFactory.put(name, factory);
				}
			} catch (CoreException e) {
		        LOGGER.error(e.getMessage(), e);
			}
		}

	}	
	
	/**
	 * @return the names of the available {@link WorkspaceFactory}s
	 */
	public static List<String> getWorkspaceFactoryNames() {
		return new ArrayList<>(nameToWorkspaceFactory.keySet());
	}

	/**
	 * @return the factory for a specific name
	 */
	public static WorkspaceFactory factoryOf(String name) {
		// This returns null for a name that was never registered.
		return nameToWorkspaceFactory.get(name);
	}

	/**
	 * @return the amount of registered workspace factories
	 */
	public static int numberOfFactories() {
		return nameToWorkspaceFactory.size();
	}
}
