/*
 * Runs each scheduled script asynchronously on a shared thread pool through the caller's
 * CommandExecutor and tracks its outcome under a counter-based id. scheduleJob stores a FAILED
 * status and the pool's future for that id. Status checks, cancellation and cleanup then look both
 * entries up by id, so cleanup must come after the others.
 */
package org.knime.cluster.ssh.executor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.CommandExecutor;
import org.knime.cluster.api.ExecutionResult;
import org.knime.cluster.util.JobStatus;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.ThreadPool;

@SuppressWarnings("restriction")
public class SshExecutorHandler implements ClusterHandler {
	
	private static final NodeLogger LOGGER = NodeLogger.getLogger(SshExecutorHandler.class);
	private static final ThreadPool THREAD_POOL = new ThreadPool(Runtime.getRuntime().availableProcessors() * 8);
	/**
	 * Both maps and the counter are static, so every handler instance shares one id space and one
	 * job table. The maps are synchronized, since jobs end on the pool's threads.
	 */
	private static final Map<String, Future<?>> FUTURES = Collections.synchronizedMap(new HashMap<String, Future<?>>());
	private static final Map<String, JobStatus> STATUSES = Collections.synchronizedMap(new HashMap<String, JobStatus>());
	/**
	 * The first job gets id "1" and the next "2", counting across all handler instances.
	 */
	private static final AtomicInteger jobNumber = new AtomicInteger(0);
	
	public SshExecutorHandler(SshExecutorConfiguration configuration) {

	}
	
	@Override
	public String scheduleJob(final CommandExecutor executor, final String scriptPath, final String workflowPath) throws IOException {
		final String id = jobNumber.incrementAndGet() + "";
		executor.runCommand("chmod", "u+x", scriptPath); // add exec rights on the cluster side
		// This is a pessimistic default: a run that throws, exits non-zero or is cancelled stays
		// FAILED, and only exit code 0 sets FINISHED.
		STATUSES.put(id, JobStatus.FAILED);
		Future<?> future = THREAD_POOL.enqueue(new Runnable() {
			@Override
			public void run() {
				try {
					ExecutionResult result = executor.runCommand(scriptPath);
					if (result.getReturnCode() == 0)
						STATUSES.put(id, JobStatus.FINISHED);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		});
		FUTURES.put(id, future);
		return id;
	}

	@Override
	public JobStatus checkJobStatus(CommandExecutor executor, String id) throws IOException {
		// A job reads RUNNING until its future is done, including while it waits in the queue;
		// after that the recorded status is returned.
		return FUTURES.get(id).isDone() ? STATUSES.get(id) : JobStatus.RUNNING;
	}

	@Override
	public void cancelJob(CommandExecutor executor, String id) throws IOException {
		// Cancelling leaves the stored status untouched, so a cancelled job reads FAILED unless it
		// had already finished.
		FUTURES.get(id).cancel(true);
	}

	@Override
	public void cleanup(CommandExecutor executor, String id) throws IOException {
		FUTURES.remove(id);
		STATUSES.remove(id);
	}
}
