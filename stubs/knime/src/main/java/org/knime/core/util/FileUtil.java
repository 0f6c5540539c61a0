/* Stand-in for the host's core: file helpers. */
package org.knime.core.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** File helpers. */
public final class FileUtil {

    private FileUtil() {
    }

    /** Sets (or clears) the read, write and execute permissions, for the owner only or for everyone. */
    public static void chmod(final File f, final boolean readable, final boolean writable, final boolean executable,
        final boolean ownerOnly) {
        f.setReadable(readable, ownerOnly);
        f.setWritable(writable, ownerOnly);
        f.setExecutable(executable, ownerOnly);
    }

    /** @return the file of a file: URL, null for other protocols */
    public static File getFileFromURL(final URL url) {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            // e.g. unencoded spaces, as the OSGi file locator hands them out
            return new File(url.getPath());
        }
    }
}
