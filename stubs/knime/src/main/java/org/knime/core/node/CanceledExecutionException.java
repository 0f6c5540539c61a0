/* Stand-in for the host's core: signals a cancelled execution. */
package org.knime.core.node;

/** Thrown when an execution was cancelled. */
public class CanceledExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CanceledExecutionException() { super("Execution canceled"); }
    public CanceledExecutionException(final String message) { super(message); }
}
