/* Stand-in for the host's core: a reference to a file or folder. */
package org.knime.core.internal;

import java.io.File;

/** A reference to a file or folder. */
public final class ReferencedFile {

    private final File m_file;

    public ReferencedFile(final File file) { m_file = file; }
    public File getFile() { return m_file; }
}
