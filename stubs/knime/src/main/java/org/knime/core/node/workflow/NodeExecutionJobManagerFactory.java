/* Stand-in for the host's core: creates job managers. */
package org.knime.core.node.workflow;

/** Creates job managers of one kind. */
public interface NodeExecutionJobManagerFactory {

    String getID();

    String getLabel();

    NodeExecutionJobManager getInstance();
}
