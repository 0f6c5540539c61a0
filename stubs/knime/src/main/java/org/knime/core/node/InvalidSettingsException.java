/* Stand-in for the host's core: signals missing or invalid settings. */
package org.knime.core.node;

/** Thrown when settings are missing, of the wrong type or invalid. */
public class InvalidSettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSettingsException(final String message) { super(message); }
    public InvalidSettingsException(final Throwable cause) { super(cause); }
    public InvalidSettingsException(final String message, final Throwable cause) { super(message, cause); }
}
