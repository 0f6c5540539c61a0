package org.knime.cluster.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.knime.core.util.FileUtil;
import org.osgi.framework.Bundle;

/**
 * The possible job statuses.
 *
 */
public enum JobStatus {
    UNKNOWN("Unknown", "gray"),
    QUEUED("Queued", "blue"),
    RUNNING("Running", "yellow"),
    FINISHED("Finished", "green"),
    FAILED("Failed", "red");

    private final String m_name;
    private final String m_iconPath;

    /**
     * Instantiates a new job status.
     * @param name The name to display.
     * @param iconName The name of the icon file to display.
     */
    private JobStatus(final String name, final String iconName) {
        m_name = name;
        // The path is resolved once, when the enum is initialised. For example, RUNNING looks up
        // "/icons/yellow.png" in the bundle.
        m_iconPath = getFilePath("/icons/" + iconName + ".png");
    }

    /**
     * Gets the name to be displayed for this status.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Gets the local path to the icon to be displayed for this status.
     */
    public String getIconPath() {
        return m_iconPath;
    }

    /**
     * Gets the local path to the given file.
     */
    private static String getFilePath(final String pathInPlugin) {
        // An IOException yields null, so getIconPath can return null for any status.
        try {
            final Bundle bundle = Platform.getBundle("org.knime.cluster");
            final URL url = FileLocator.find(bundle, new Path(pathInPlugin), null);
            // toFileURL may extract the entry to a local cache so that it has a file-system path.
            final File file = FileUtil.getFileFromURL(FileLocator.toFileURL(url));
            return file.getAbsolutePath();
        } catch (final IOException e) {
            return null;
        }
    }
}
