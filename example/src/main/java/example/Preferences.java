package example;

import java.util.Arrays;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The host's Preferences window for the cluster plug-in's preference page.
 */
final class Preferences {

    private static final String PAGES = "org.eclipse.ui.preferencePages";

    private Preferences() {
    }

    /** Shows the plug-in's preference page in a preference dialog and blocks until it is closed. */
    static void open() throws CoreException {
        // The host's UI plug-in that declares the extension point is not there, so the page is found among the
        // plug-in's own extensions.
        final IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry()
            .getExtensions(ContributorFactoryOSGi.createContributor(Platform.getBundle("org.knime.cluster"))))
            .filter(e -> PAGES.equals(e.getExtensionPointUniqueIdentifier()))
            .flatMap(e -> Arrays.stream(e.getConfigurationElements())).findFirst()
            .orElseThrow(() -> new IllegalStateException("No preference page declared"));
        final Display display = new Display();
        try {
            final IWorkbenchPreferencePage page =
                (IWorkbenchPreferencePage)element.createExecutableExtension("class");
            page.init(null);
            page.setTitle(element.getAttribute("name"));
            final PreferenceManager manager = new PreferenceManager();
            manager.addToRoot(new PreferenceNode(element.getAttribute("id"), page));
            final PreferenceDialog dialog = new PreferenceDialog(null, manager);
            dialog.setBlockOnOpen(true);
            dialog.open();
        } finally {
            display.dispose();
        }
    }
}
