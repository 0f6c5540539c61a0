package org.knime.cluster.workspace.none;

import org.knime.cluster.api.Workspace;

/**
 * The workspace of the "None" workspace manager: the configured directory, used as it is.
 */
public class NoneWorkspace implements Workspace {

    private final String m_id;

    private final String m_path;

    NoneWorkspace(final String id, final String path) {
        m_id = id;
        m_path = path;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public String getPath() {
        return m_path;
    }
}
