/* Stand-in for the host's core: a bounded pool of daemon threads. */
package org.knime.core.util;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs tasks on at most the given number of daemon threads; cancelling a future interrupts its task. */
public class ThreadPool {

    private static final AtomicInteger POOL_COUNT = new AtomicInteger();

    private final ThreadPoolExecutor m_executor;

    public ThreadPool(final int maxThreads) {
        final String prefix = "ThreadPool-" + POOL_COUNT.incrementAndGet() + "-";
        final AtomicInteger count = new AtomicInteger();
        m_executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                final Thread t = new Thread(r, prefix + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        m_executor.allowCoreThreadTimeOut(true);
    }

    /** Queues the task; it runs as soon as a thread is free. */
    public Future<?> enqueue(final Runnable task) { return m_executor.submit(task); }
}
