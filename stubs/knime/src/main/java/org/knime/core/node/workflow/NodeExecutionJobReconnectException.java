/* Stand-in for the host's core: thrown when a job manager cannot reconnect to a job. */
package org.knime.core.node.workflow;

/** Thrown when a job manager cannot reconnect to a running job. */
public class NodeExecutionJobReconnectException extends Exception {

    private static final long serialVersionUID = 1L;
}
