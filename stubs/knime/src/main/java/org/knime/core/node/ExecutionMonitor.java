/* Stand-in for the host's core: progress, message and cancel state of an execution. */
package org.knime.core.node;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress and message of an execution, with sub-monitors that add their share of progress to the parent. The
 * cancel flag is shared by a monitor and all its sub-monitors.
 */
public class ExecutionMonitor {

    private final AtomicBoolean m_canceled;

    private final ExecutionMonitor m_parent;

    private final double m_fraction;

    private final boolean m_silent;

    private double m_progress;

    private String m_message;

    public ExecutionMonitor() { this(new AtomicBoolean(), null, 1, false); }

    private ExecutionMonitor(final AtomicBoolean canceled, final ExecutionMonitor parent, final double fraction,
        final boolean silent) {
        m_canceled = canceled;
        m_parent = parent;
        m_fraction = fraction;
        m_silent = silent;
    }

    /** @return a monitor whose progress 0..1 adds up to the given fraction of this one's */
    public ExecutionMonitor createSubProgress(final double fraction) {
        return new ExecutionMonitor(m_canceled, this, fraction, false);
    }

    /** @return like {@link #createSubProgress(double)}, but its messages are not passed on */
    public ExecutionMonitor createSilentSubProgress(final double fraction) {
        return new ExecutionMonitor(m_canceled, this, fraction, true);
    }

    public void setMessage(final String message) {
        synchronized (this) {
            m_message = message;
        }
        if (m_parent != null && !m_silent) {
            m_parent.setMessage(message);
        }
    }

    public synchronized String getMessage() { return m_message; }

    public void setProgress(final double progress) {
        final double delta;
        synchronized (this) {
            delta = progress - m_progress;
            m_progress = progress;
        }
        if (m_parent != null) {
            m_parent.addProgress(delta * m_fraction);
        }
    }

    public void setProgress(final double progress, final String message) {
        setProgress(progress);
        setMessage(message);
    }

    private void addProgress(final double delta) {
        synchronized (this) {
            m_progress += delta;
        }
        if (m_parent != null) {
            m_parent.addProgress(delta * m_fraction);
        }
    }

    public synchronized double getProgress() { return m_progress; }

    /** Cancels this monitor, its parents and all their sub-monitors. */
    public void cancel() { m_canceled.set(true); }
    public boolean isCanceled() { return m_canceled.get(); }

    /** @throws CanceledExecutionException if cancelled */
    public void checkCanceled() throws CanceledExecutionException {
        if (m_canceled.get()) {
            throw new CanceledExecutionException();
        }
    }
}
