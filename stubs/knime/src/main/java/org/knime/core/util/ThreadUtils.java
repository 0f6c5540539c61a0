/* Stand-in for the host's core: thread helpers. */
package org.knime.core.util;

import java.util.concurrent.ExecutorService;

/** Thread helpers. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** @return the given service: the stand-in has no node context to carry into its threads */
    public static ExecutorService executorServiceWithContext(final ExecutorService service) { return service; }
}
