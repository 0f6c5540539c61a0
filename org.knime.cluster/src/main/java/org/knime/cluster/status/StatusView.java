/*
 * Swing view of the jobs held by a StatusViewObserver: a job list on the left and, on the right,
 * tabs with the selected job's output, error output, knime.log and command log, plus a status bar
 * with the finished count. The view registers with the observer when opened and unregisters when
 * closed. The observer calls updatePanel on each change, which copies observer state into the
 * widgets on the event dispatch thread and rebuilds the job list only when the job count has
 * changed.
 */
package org.knime.cluster.status;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.knime.cluster.status.panels.JobListPanel;
import org.knime.cluster.status.panels.JobStatusPanel;
import org.knime.cluster.util.JobStatus;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;
import org.knime.core.node.util.ViewUtils;

/**
 * <code>NodeView</code> for the "Status" Node. Displays basic information about
 * selected jobs and their log files
 * 
 */
public class StatusView extends NodeView<NodeModel> {

	private final StatusViewObserver m_observer;
	private final JLabel m_statusBar;
	/**
	 * This panel is shown only while the observer has at least one job; otherwise the view shows
	 * its no-data label.
	 */
	private final JPanel m_fullPanel;
	private final JobListPanel m_jobList;
	private final JTextArea m_commandLogArea, m_knimeLogArea, m_outputLogArea, m_errorLogArea;

	/**
	 * Creates a new view.
	 * 
	 * @param observer
	 *            the observer providing the job information to display
	 */
	public StatusView(StatusViewObserver observer) {
		// The superclass needs a model, but DummyModel carries none of the data shown here.
		super(new DummyModel());
		m_statusBar = new JLabel("");
		m_commandLogArea = new JTextArea();
		m_knimeLogArea = new JTextArea();
		m_outputLogArea = new JTextArea();
		m_errorLogArea = new JTextArea();
		m_jobList = new JobListPanel(this);
		m_observer = observer;
		Font font = new Font("monospaced", Font.PLAIN, 12);
		m_commandLogArea.setFont(font);
		m_knimeLogArea.setFont(font);
		m_outputLogArea.setFont(font);
		m_errorLogArea.setFont(font);
		m_commandLogArea.setEditable(false);
		m_knimeLogArea.setEditable(false);
		m_outputLogArea.setEditable(false);
		m_errorLogArea.setEditable(false);
		((DefaultCaret) m_commandLogArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		((DefaultCaret) m_knimeLogArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		((DefaultCaret) m_outputLogArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		((DefaultCaret) m_errorLogArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		m_fullPanel = new JPanel(new BorderLayout());
		m_fullPanel.add(m_statusBar, BorderLayout.SOUTH);
		
		// In a horizontal split the "top" component is the left side and the "bottom" component is
		// the right; the left side takes 20% of any extra width and starts 200 pixels wide.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		split.setResizeWeight(0.2);
		split.setOneTouchExpandable(true);
		split.setDividerSize(8);
		split.setDividerLocation(200);
		m_fullPanel.add(split, BorderLayout.CENTER);
		
		split.setTopComponent(new JScrollPane(m_jobList));
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.add("Output", new JScrollPane(m_outputLogArea));
		tabs.add("Error Output", new JScrollPane(m_errorLogArea));
		tabs.add("knime.log", new JScrollPane(m_knimeLogArea));
		tabs.add("Commands", new JScrollPane(m_commandLogArea));
		split.setBottomComponent(tabs);
		m_fullPanel.setPreferredSize(new Dimension(800, 600));
	}
	
	public void updatePanel() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// After updateLayout the list holds one panel per observer job, which the index
				// loop below relies on.
				if (m_observer.getNumberJobs() != m_jobList.getJobStatuses().size())
					updateLayout();
				if (m_observer.getNumberJobs() > 0) {
					int selectedJob = m_jobList.getSelectedJob();
					// A selection that is missing or beyond the current jobs, for example after a
					// rerun with fewer jobs, falls back to the first job.
					if (selectedJob < 0 || selectedJob >= m_observer.getNumberJobs()) {
						m_jobList.setSelectedJob(0);
						selectedJob = 0;
					}
					for (int i=0; i<m_jobList.getJobStatuses().size(); i++) {
						JobStatusPanel job = m_jobList.getJobStatuses().get(i);
						job.setId(m_observer.getIds()[i]);
						job.setStatus(m_observer.getStatuses()[i]);
					}
					m_commandLogArea.setText(m_observer.getCommandLogs()[selectedJob]);
					m_knimeLogArea.setText(m_observer.getKnimeLogs()[selectedJob]);
					m_outputLogArea.setText(m_observer.getOutputLogs()[selectedJob]);
					m_errorLogArea.setText(m_observer.getErrorLogs()[selectedJob]);
					// FAILED also counts as finished, so statuses FINISHED, FAILED and RUNNING
					// give a bar reading "2/3 finished".
					int finishedJobs = 0;
					for (int i=0; i<m_observer.getNumberJobs(); i++) {
						JobStatus status = m_observer.getStatuses()[i];
						if (status == JobStatus.FINISHED || status == JobStatus.FAILED)
							finishedJobs++;
					}
					m_statusBar.setText(finishedJobs + "/" + m_observer.getNumberJobs() + " finished");
				}
			}
		});
	}
	
	private void updateLayout() {
		// Switching the component and resizing the list must happen on the event dispatch thread
		// before updatePanel reads the new panels.
		ViewUtils.invokeAndWaitInEDT(new Runnable() {
			@Override
			public void run() {
				if (m_observer.getNumberJobs() > 0) {
					setShowNODATALabel(false);
					setComponent(m_fullPanel);
				} else {
					setShowNODATALabel(true);
					setComponent(null);
				}
				m_jobList.setNumberOfJobs(m_observer.getNumberJobs());
			}
		});
	}

	@Override
	protected void onClose() {
		m_observer.unregisterView(this);
	}

	@Override
	protected void onOpen() {
		m_observer.registerView(this);
	}
	
	@Override
	protected void modelChanged() {
		
	}
	
	public int getSelectedJob() {
		return m_jobList.getSelectedJob();
	}
}
