/* Stand-in for the host's core: signals that a dialog can't be set up for the given input. */
package org.knime.core.node;

/** Thrown when a dialog or panel can't be configured with the given input specs. */
public class NotConfigurableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotConfigurableException(final String message) { super(message); }
}
