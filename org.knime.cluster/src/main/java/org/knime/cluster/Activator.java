package org.knime.cluster;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the cluster plug-in. On start it reads the registered cluster integrations and workspace managers
 * and then loads the stored cluster configurations from the plug-in's preferences.
 */
public class Activator extends AbstractUIPlugin {

    private static Activator plugin;

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // The configurations are loaded through the factories, so both registries come first.
        ClusterFactoryRepository.initialize();
        WorkspaceFactoryRepository.initialize();
        ClusterConfigurationRepository.initialize();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the shared instance, or <code>null</code> while the plug-in is not started
     */
    public static Activator getDefault() {
        return plugin;
    }
}
