/* Stand-in for the host's core: argument checks. */
package org.knime.core.node.util;

/** Argument checks. */
public final class CheckUtils {

    private CheckUtils() {
    }

    /** @return the argument; throws IllegalArgumentException if it is null */
    public static <T> T checkArgumentNotNull(final T arg) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return arg;
    }
}
