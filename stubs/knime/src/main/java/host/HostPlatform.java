/* Stand-in for the host's start: runs the real Eclipse/OSGi runtime in this JVM through Atomos. */
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the OSGi framework with every jar of the class path as a bundle, on a workspace folder that holds the
 * plug-ins' preferences, and starts every bundle, the project's plug-ins last.
 */
public final class HostPlatform {

    private static final String PLUGIN_PREFIX = "org.knime.cluster";

    private static Framework framework;

    private HostPlatform() {
    }

    /**
     * Starts the platform once per JVM; later calls return the running framework.
     *
     * @param workspace the workspace folder (instance area) holding the preferences
     * @return the running framework
     * @throws BundleException if the framework or one of the project's plug-ins does not start
     */
    public static synchronized Framework start(final File workspace) throws BundleException {
        if (framework != null) {
            return framework;
        }
        final Framework fw = Atomos.newAtomos().newFramework(Map.of(
            "osgi.instance.area", workspace.getAbsoluteFile().toURI().toString(),
            Atomos.ATOMOS_CONTENT_START, "false",
            Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.osgi").getAbsolutePath(),
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        fw.start();
        // Everything is resolved first, so the extension registry sees every plug-in's plugin.xml when it starts.
        fw.adapt(FrameworkWiring.class).resolveBundles(null);
        final List<Bundle> bundles = new ArrayList<>(List.of(fw.getBundleContext().getBundles()));
        bundles.sort(Comparator.comparing(b -> String.valueOf(b.getSymbolicName()).startsWith(PLUGIN_PREFIX)));
        for (final Bundle bundle : bundles) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
                continue;
            }
            try {
                bundle.start();
            } catch (BundleException e) {
                // Bundles the stand-in does not provide for stay unresolved; the project's own must start.
                if (String.valueOf(bundle.getSymbolicName()).startsWith(PLUGIN_PREFIX)) {
                    throw e;
                }
            }
        }
        framework = fw;
        return fw;
    }
}
