/* Stand-in for the host's core: the results of loading a workflow or an execution result. */
package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.List;

/** Holds the types that report what went wrong when loading. */
public final class WorkflowPersistor {

    private WorkflowPersistor() {
    }

    /** One problem found while loading. */
    public static final class LoadResultEntry {

        /** The severity of a problem, mildest first. */
        public enum LoadResultEntryType {
            Warning, Error
        }

        private LoadResultEntry() {
        }
    }

    /** The warnings and errors found while loading something. */
    public static class LoadResult {

        private final String m_name;

        private final List<LoadResultEntry.LoadResultEntryType> m_types = new ArrayList<>();

        private final List<String> m_messages = new ArrayList<>();

        /** @param name what is loaded */
        public LoadResult(final String name) {
            m_name = name;
        }

        public synchronized void addError(final String message) {
            m_types.add(LoadResultEntry.LoadResultEntryType.Error);
            m_messages.add(message);
        }

        public synchronized void addWarning(final String message) {
            m_types.add(LoadResultEntry.LoadResultEntryType.Warning);
            m_messages.add(message);
        }

        public synchronized boolean hasErrors() {
            return m_types.contains(LoadResultEntry.LoadResultEntryType.Error);
        }

        public synchronized boolean hasWarningEntries() {
            return m_types.contains(LoadResultEntry.LoadResultEntryType.Warning);
        }

        /**
         * @param indent put before every line
         * @param type the mildest severity listed
         * @return the name, then one line per problem of at least the given severity
         */
        public synchronized String getFilteredError(final String indent,
            final LoadResultEntry.LoadResultEntryType type) {
            final StringBuilder sb = new StringBuilder(indent).append(m_name);
            for (int i = 0; i < m_types.size(); i++) {
                if (m_types.get(i).compareTo(type) >= 0) {
                    sb.append('\n').append(indent).append("  ").append(m_types.get(i)).append(": ")
                        .append(m_messages.get(i));
                }
            }
            return sb.toString();
        }
    }

    /** The result of loading a workflow folder, with the loaded workflow. */
    public static final class WorkflowLoadResult extends LoadResult {

        private final WorkflowManager m_wfm;

        WorkflowLoadResult(final String name, final WorkflowManager wfm) {
            super(name);
            m_wfm = wfm;
        }

        public WorkflowManager getWorkflowManager() {
            return m_wfm;
        }
    }
}
