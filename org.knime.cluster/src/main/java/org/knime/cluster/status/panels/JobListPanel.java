package org.knime.cluster.status.panels;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.knime.cluster.status.StatusView;

/**
 * This panel displays a list of job status panels. It keeps track of which is
 * selected, and is able to mark one as such.
 *
 */
public class JobListPanel extends JPanel {
    private static final long serialVersionUID = -928695410767116257L;

    // The list of job statuses to be displayed
    private final List<JobStatusPanel> m_jobStatuses = new ArrayList<JobStatusPanel>();

    // The index of which job is currently selected
    private int m_selectedIndex = -1;

    // The parent status view
    private final StatusView m_parent;

    /**
     * Instantiates a new job list panel.
     * @param parent The parent status view holding this panel
     */
    public JobListPanel(final StatusView parent) {
        super(new GridBagLayout());
        setBackground(Color.WHITE);
        m_parent = parent;
        // Builds the initial layout so that, even with no jobs, the white filler panel is present.
        updatePanel();
    }

    /**
     * Creates a list of job statuses (WITHOUT any actual jobs).
     * @param numberOfJobs The number of job statuses to create.
     */
    public void setNumberOfJobs(final int numberOfJobs) {
        // Create a list of job status panels, which are all unknown
        m_jobStatuses.removeAll(m_jobStatuses);
        // The old selection refers to panels that no longer exist
        m_selectedIndex = -1;
        // Each listener keeps its own index, so a click on panel i selects i. The listeners are
        // only valid until the next call rebuilds the list.
        for (int i = 0; i < numberOfJobs; i++) {
            final JobStatusPanel jobStatus = new JobStatusPanel();
            m_jobStatuses.add(jobStatus);
            jobStatus.addMouseListener(new ClickListener(i));
        }
        // The layout is rebuilt before selecting, so the parent refresh triggered by
        // setSelectedJob sees the new panels.
        updatePanel();
        // With zero or negative counts, nothing is selected and the index stays -1.
        if (numberOfJobs > 0) {
            setSelectedJob(0);
        }
    }

    /**
     * Gets the list of job status panels.
     */
    public List<JobStatusPanel> getJobStatuses() {
        // Returns the live list that the layout is built from. Changes to it show only after
        // updatePanel.
        return m_jobStatuses;
    }

    /**
     * Set the selected job index.
     * @param jobIndex The index to select.
     */
    public void setSelectedJob(final int jobIndex) {
        // Reselecting the current index does nothing, so repeated clicks do not refresh the
        // parent.
        if (m_selectedIndex != jobIndex) {
            // Un-highlight the old panel
            if ((m_selectedIndex >= 0) && (m_selectedIndex < m_jobStatuses.size())) {
                m_jobStatuses.get(m_selectedIndex).setHighlighted(false);
            }
            // Highlight the new panel
            m_selectedIndex = jobIndex;
            // jobIndex must lie in 0..size-1, or List.get throws.
            final JobStatusPanel jobStatus = m_jobStatuses.get(jobIndex);
            if (jobStatus != null) {
                jobStatus.setHighlighted(true);
            }
            // Update the parent view
            m_parent.updatePanel();
        }
    }

    /**
     * Gets the selected job index, or -1 if no job is selected.
     * @return The selected index or -1.
     */
    public int getSelectedJob() {
        return m_selectedIndex;
    }

    /**
     * Rebuilds the layout from scratch: job panels go in rows 0..n-1 and the filler goes in row n.
     * For example, 3 jobs fill rows 0, 1 and 2, and the filler takes row 3.
     */
    public void updatePanel() {
        removeAll();
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0,0,0,0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // Job rows keep their preferred height, so the list stays packed at the top.
        gbc.weighty = 0;
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // First add all the job status panels in order
        for (JobStatusPanel jobStatus : m_jobStatuses) {
            add(jobStatus, gbc);
            gbc.gridy++;
        }

        // Then add an empty panel so as to take up all remaining vertical space
        gbc.weighty = 1;
        final JPanel buffer = new JPanel();
        buffer.setBackground(Color.WHITE);
        add(buffer, gbc);
    }

    /**
     * A mouse listener describing the behavior to be exhibited when one of the
     * job status panels is clicked.
     *
     */
    private class ClickListener implements MouseListener {
        private final int m_index;

        public ClickListener(final int index) {
            m_index = index;
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Only a full click selects; press, release, enter and exit are ignored.
            setSelectedJob(m_index);
        }

        @Override
        public void mousePressed(final MouseEvent e) {}
        @Override
        public void mouseReleased(final MouseEvent e) {}
        @Override
        public void mouseEntered(final MouseEvent e) {}
        @Override
        public void mouseExited(final MouseEvent e) {}
    }
}
