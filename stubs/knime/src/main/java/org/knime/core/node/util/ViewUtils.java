/* Stand-in for the host's core: Swing helpers. */
package org.knime.core.node.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;

/** Helpers to run code in the Swing event dispatch thread and to place windows. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Runs the task in the event dispatch thread and waits for it; its runtime exceptions are rethrown. */
    public static void invokeAndWaitInEDT(final Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        }
    }

    /** Moves the component so that it is centered on the given rectangle. */
    public static void centerLocation(final Component c, final Rectangle bounds) {
        c.setLocation(bounds.x + (bounds.width - c.getWidth()) / 2, bounds.y + (bounds.height - c.getHeight()) / 2);
    }
}
