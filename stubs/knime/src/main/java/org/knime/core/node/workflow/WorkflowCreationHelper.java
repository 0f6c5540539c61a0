/* Stand-in for the host's core: options for creating a project (none here). */
package org.knime.core.node.workflow;

/** Options for creating a project; the stand-in has none. */
public final class WorkflowCreationHelper {
}
