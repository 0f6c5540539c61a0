/*
 * Hosts the Swing editor for one cluster configuration inside a JFace dialog, bridging to AWT
 * through an embedded SWT composite. The panel edits the configuration it is given. Pressing OK
 * asks the panel to save, and only a successful save closes the dialog; a rejected save shows the
 * exception message in a red label below the panel. The container, the embedding composite, the
 * label and the red color are disposed when the parent goes away.
 */
package org.knime.cluster.preferences;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JScrollPane;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationPanel;
import org.knime.core.node.InvalidSettingsException;

public class ClusterConfigurationDialog extends Dialog {

    private final ClusterConfiguration m_configuration; //gets modified when saved
    private ClusterConfigurationPanel m_panel;
    private Label m_error;
    private Composite m_container;

    public ClusterConfigurationDialog(final Shell parentShell, final ClusterConfiguration configuration) {
        super(parentShell);
        m_configuration = configuration;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        m_container = (Composite) super.createDialogArea(parent);

        // EMBEDDED lets SWT_AWT create an AWT Frame inside this composite, and NO_BACKGROUND keeps
        // SWT from painting over the AWT content.
        Composite composite = new Composite(m_container, SWT.NO_BACKGROUND | SWT.EMBEDDED);
        final Frame frame = SWT_AWT.new_Frame(composite);

        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_panel = new ClusterConfigurationPanel(m_configuration);

        // embed the Swing panel in a scroll pane inside the AWT frame
        frame.setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(m_panel);
        scrollPane.setBorder(null);
        frame.add(scrollPane, BorderLayout.CENTER);

        // Copies the SWT dialog background into an AWT color so the Swing panel matches its
        // surroundings; an SWT gray of 240,240,240 with alpha 255 becomes the same RGBA in AWT.
        Color color = m_container.getBackground();
        m_panel.setBackground(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));

        m_error = new Label(m_container, SWT.NONE);
        // This Color holds a native resource and is released in the dispose listener below.
        final Color red = new Color(parent.getDisplay(), 255, 0, 0);
        m_error.setForeground(red);
        m_error.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, true, false));

        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                m_container.dispose();
                composite.dispose();
                m_error.dispose();
                red.dispose();
            }
        });

        refreshLayout();
        return m_container;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(m_configuration.getIntegrationName() + " Configuration");
    }

    @Override
    protected void okPressed() {
        try {
            m_panel.save();
            // super.okPressed closes the dialog, so it is reached only after save returns
            // normally; on InvalidSettingsException the dialog stays open with the message shown.
            super.okPressed();
        } catch (InvalidSettingsException e) {
            setError(e.getMessage());
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(800, 600);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    private void setError(final String error) {
        m_error.setText(error);
        refreshLayout();
    }

    /**
     * Needed after the label text changes so that the label is resized to fit the new message.
     */
    private void refreshLayout() {
        m_container.layout();
    }

}
