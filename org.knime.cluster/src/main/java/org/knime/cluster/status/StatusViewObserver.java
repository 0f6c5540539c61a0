/*
 * Holds per-job ids, statuses and four text logs in parallel arrays indexed by job position, and
 * pushes every change to the registered StatusViews. startMonitoring sizes and fills the arrays
 * for a run, and stopMonitoring empties them. The update methods each write one slot; id and
 * status changes refresh all views, while log changes refresh only views showing that job. save
 * and load persist the same state in node settings. Views read the arrays directly through the
 * getters, so every update call needs an index below the current job count.
 */
package org.knime.cluster.status;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.knime.cluster.StatusObserver;
import org.knime.cluster.util.JobStatus;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class StatusViewObserver implements StatusObserver {
	
	private int m_numberJobs;
	private String[] m_ids;
	private JobStatus[] m_statuses;
	private String[] m_commandLogs, m_knimeLogs, m_outputLogs, m_errorLogs;
	/**
	 * A copy-on-write set lets views register or unregister while a notification loop is iterating
	 * over it.
	 */
	private final Set<StatusView> m_views = new CopyOnWriteArraySet<StatusView>();
	
	public StatusViewObserver() {
		// Starting with empty arrays means the getters never return null before the first run.
		stopMonitoring();
	}
	
	public void registerView(StatusView view) {
		m_views.add(view);
		// A newly opened view is filled at once instead of waiting for the next change.
		view.updatePanel();
	}
	
	public void unregisterView(StatusView view) {
		m_views.remove(view);
	}
	
	@Override
	public void startMonitoring(int nrJobs) {
		m_numberJobs = nrJobs;
		m_ids = new String[m_numberJobs];
		// Default ids are one-based labels until updateId replaces them, so three jobs give "Job
		// 1", "Job 2" and "Job 3".
		for (int i=0; i<m_ids.length; i++)
			m_ids[i] = "Job " + (i+1);
		m_statuses = new JobStatus[m_numberJobs];
		for (int i=0; i<m_statuses.length; i++)
			m_statuses[i] = JobStatus.UNKNOWN;
		m_commandLogs = new String[m_numberJobs];
		for (int i=0; i<m_commandLogs.length; i++)
			m_commandLogs[i] = "";
		m_knimeLogs = new String[m_numberJobs];
		for (int i=0; i<m_knimeLogs.length; i++)
			m_knimeLogs[i] = "";
		m_outputLogs = new String[m_numberJobs];
		for (int i=0; i<m_outputLogs.length; i++)
			m_outputLogs[i] = "";
		m_errorLogs = new String[m_numberJobs];
		for (int i=0; i<m_errorLogs.length; i++)
			m_errorLogs[i] = "";
		for (StatusView view : m_views)
			view.updatePanel();
	}
	
	@Override
	public void stopMonitoring() {
		m_numberJobs = 0;
		m_ids = new String[0];
		m_statuses = new JobStatus[0];
		m_commandLogs = new String[0];
		m_knimeLogs = new String[0];
		m_outputLogs = new String[0];
		m_errorLogs = new String[0];
		for (StatusView view : m_views)
			view.updatePanel();
	}
	
	@Override
	public void updateId(int jobIndex, String id) {
		m_ids[jobIndex] = id;
		for (StatusView view : m_views)
			view.updatePanel();
	}
	
	@Override
	public void updateStatus(int jobIndex, JobStatus state) {
		m_statuses[jobIndex] = state;
		// Status changes refresh every view, because the job list and the finished count show all
		// jobs.
		for (StatusView view : m_views)
			view.updatePanel();
	}
	
	@Override
	public void updateCommandLog(int jobIndex, String commandLog) {
		m_commandLogs[jobIndex] = commandLog;
		// Log updates refresh only views whose selected job is this one, since the other logs are
		// not on screen.
		for (StatusView view : m_views)
			if (view.getSelectedJob() == jobIndex)
				view.updatePanel();
	}

	@Override
	public void addToCommandLog(int jobIndex, String newCommand) {
		// Trimming drops the leading newline added while the log is still empty, so the first
		// entry starts at the top.
		String commandLog = m_commandLogs[jobIndex] + "\n" + newCommand;
		updateCommandLog(jobIndex, commandLog.trim());
	}
	
	@Override
	public void updateKnimeLog(int jobIndex, String knimeLog) {
		m_knimeLogs[jobIndex] = knimeLog;
		for (StatusView view : m_views)
			if (view.getSelectedJob() == jobIndex)
				view.updatePanel();
	}
	
	@Override
	public void updateOutputLog(int jobIndex, String outputLog) {
		m_outputLogs[jobIndex] = outputLog;
		for (StatusView view : m_views)
			if (view.getSelectedJob() == jobIndex)
				view.updatePanel();
	}
	
	@Override
	public void updateErrorLog(int jobIndex, String errorLog) {
		m_errorLogs[jobIndex] = errorLog;
		for (StatusView view : m_views)
			if (view.getSelectedJob() == jobIndex)
				view.updatePanel();
	}

	public int getNumberJobs() {
		return m_numberJobs;
	}
	
	public String[] getIds() {
		return m_ids;
	}
	
	public JobStatus[] getStatuses() {
		return m_statuses;
	}
	
	public String[] getCommandLogs() {
		return m_commandLogs;
	}
	
	public String[] getKnimeLogs() {
		return m_knimeLogs;
	}
	
	public String[] getOutputLogs() {
		return m_outputLogs;
	}

	public String[] getErrorLogs() {
		return m_errorLogs;
	}
	
	public void save(NodeSettingsWO settings) {
		settings.addInt("numberJobs", m_numberJobs);
		settings.addStringArray("ids", m_ids);
		// Statuses are stored by enum name and restored with valueOf in load.
		String[] statuses = new String[m_statuses.length];
		for (int i=0; i<statuses.length; i++)
			statuses[i] = m_statuses[i].name();
		settings.addStringArray("statuses", statuses);
		settings.addStringArray("commandLogs", m_commandLogs);
		settings.addStringArray("knimeLogs", m_knimeLogs);
		settings.addStringArray("outputLogs", m_outputLogs);
		settings.addStringArray("errorLogs", m_errorLogs);
	}
	
	public void load(NodeSettingsRO settings) {
		// Each key falls back to zero or an empty array when it is absent, and the job count is
		// read separately from the array lengths.
		m_numberJobs = settings.getInt("numberJobs", 0);
		m_ids = settings.getStringArray("ids", new String[0]);
		String[] statuses = settings.getStringArray("statuses", new String[0]);
		m_statuses = new JobStatus[statuses.length];
		for (int i=0; i<statuses.length; i++)
			m_statuses[i] = JobStatus.valueOf(statuses[i]);
		m_commandLogs = settings.getStringArray("commandLogs", new String[0]);
		m_knimeLogs = settings.getStringArray("knimeLogs", new String[0]);
		m_outputLogs = settings.getStringArray("outputLogs", new String[0]);
		m_errorLogs = settings.getStringArray("errorLogs", new String[0]);
		for (StatusView view : m_views)
			view.updatePanel();
	}
}
