package org.knime.cluster.status.panels;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.knime.cluster.util.JobStatus;

/**
 * A simple panel for displaying the status and ID of a job. This panel is meant
 * to be contained within a JobListPanel.
 *
 */
public class JobStatusPanel extends JPanel {
    private static final long serialVersionUID = -8895560187606290225L;

    private final JLabel m_label = new JLabel();

    private boolean m_highlighted = false;
    private String m_id = "";
    private JobStatus m_status = JobStatus.UNKNOWN;

    /**
     * A single label fills the panel, with 5-pixel gaps above and below.
     */
    public JobStatusPanel() {
        super(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5,0,5,0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(m_label, gbc);
    }

    /**
     * Set the highlight value.
     */
    public void setHighlighted(final boolean highlighted) {
        m_highlighted = highlighted;
        updatePanel();
    }

    /**
     * Set the id string.
     * @param id The id to set.
     */
    public void setId(final String id) {
        m_id = id;
        updatePanel();
    }

    /**
     * Set the job status.
     */
    public void setStatus(final JobStatus status) {
        m_status = status;
        updatePanel();
    }

    /**
     * Update the panel.
     */
    public void updatePanel() {
        m_label.setText(m_id);
        m_label.setVerticalTextPosition(SwingConstants.CENTER);
        m_label.setHorizontalTextPosition(SwingConstants.RIGHT);
        m_label.setIcon(new ImageIcon(m_status.getIconPath()));
        m_label.setToolTipText("Status: " + m_status.getName());
        // The highlight is shown only through the panel background, which shows behind the label
        // because a JLabel is not opaque by default.
        setBackground(m_highlighted ? Color.LIGHT_GRAY : Color.WHITE);
    }

    /**
     * The label carries a tooltip and so takes mouse events itself. Clicks over the label would
     * not reach the panel, so the listener is added to both.
     */
    @Override
    public synchronized void addMouseListener(final MouseListener listener) {
        m_label.addMouseListener(listener);
        super.addMouseListener(listener);
    }
}
