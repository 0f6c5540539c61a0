/*
 * Builds and at once shows a Swing dialog with a scrollable panel for one cluster configuration, a
 * red error line, and Cancel and Ok buttons. Ok saves the panel into the configuration, runs the
 * caller's callback and closes the dialog. If saving throws InvalidSettingsException, the message
 * appears in the error line and the dialog stays open. Cancel closes without saving, and the
 * dialog is centred on the SWT parent bounds it is given.
 */
package org.knime.cluster.preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.eclipse.swt.graphics.Rectangle;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationPanel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.util.ViewUtils;

public class ClusterConfigurationDialog2 extends JDialog {

    private static final long serialVersionUID = 8514384052179901307L;

    private final ClusterConfiguration m_configuration;
    private final ClusterConfigurationPanel m_panel;
    private JLabel m_error;


    /**
     * All the work, including showing the dialog, happens in the constructor, so callers only
     * construct it; onOk runs on the Swing event thread after a successful save.
     */
    public ClusterConfigurationDialog2(final ClusterConfiguration configuration, final Runnable onOk, final Rectangle parentBounds) {
        setTitle(configuration.getIntegrationName() + " Configuration");


        m_configuration = configuration;

        JPanel panel = new JPanel(new BorderLayout());

        m_panel = new ClusterConfigurationPanel(m_configuration);
        panel.add(new JScrollPane(m_panel), BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new GridBagLayout());


        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    m_panel.save();
                    // The callback comes after save and before closing, so it sees the saved
                    // configuration.
                    onOk.run();
                    setVisible(false);
                    dispose();
                } catch (InvalidSettingsException e1) {
                    m_error.setText(e1.getMessage());
                }
            }
        });

        // Starts as a single space so that the label reserves a line's height before any error
        // arrives.
        m_error = new JLabel(" ");
        m_error.setForeground(Color.RED);

        // In this grid the error label spans three columns in row 0. Row 1 holds an empty panel
        // with weightx 1 that takes the spare width and pushes Cancel and Ok, which have weightx
        // 0, to the right.
        final GridBagConstraints gbc = new GridBagConstraints();
         gbc.insets = new Insets( 5, 5, 5, 5 );
         gbc.anchor = GridBagConstraints.NORTHWEST;
         gbc.fill = GridBagConstraints.BOTH;
         gbc.weightx = 1;
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.gridwidth =3;
         buttonsPanel.add(m_error, gbc);
         gbc.gridy++;
         gbc.gridwidth = 1;
         buttonsPanel.add(new JPanel(), gbc);
         gbc.gridx++;
         gbc.weightx = 0;
         buttonsPanel.add(cancel, gbc);
         gbc.gridx++;
         buttonsPanel.add(ok, gbc);

        panel.add(buttonsPanel, BorderLayout.SOUTH);

        getContentPane().add(panel);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        pack();


        // SWT and AWT have separate Rectangle classes, so the parent bounds are copied field by
        // field.
        java.awt.Rectangle pBounds = new java.awt.Rectangle(parentBounds.x, parentBounds.y, parentBounds.width, parentBounds.height);
        setVisible(true);

        ViewUtils.centerLocation(this, pBounds);

    }

}
