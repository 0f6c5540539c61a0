/*
 * Opens the node's job manager settings panel in a modal Swing dialog and writes the accepted
 * settings back into the flow folder. The dialog is built and shown inside one
 * SwingUtilities.invokeAndWait call, so open returns only after the dialog is closed. OK copies
 * the panel's settings into the manager and then onto disk through Flow.saveManager. A settings
 * error keeps the dialog open. Any other error is carried out of the event thread through the
 * failure array and rethrown by the caller.
 */
package example;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.NodeContainer.NodeContainerSettings.SplitType;
import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.NodeExecutionJobManagerPanel;

/**
 * The job manager tab of the host's node dialog: the Cluster Executor's settings for the node of a flow folder.
 */
final class Configure {

    private Configure() {
    }

    /** Shows the job manager panel for FLOW in a modal dialog; OK saves the settings into FLOW. */
    static void open(final File flow) throws Exception {
        // The table is read on the calling thread, before the event thread is entered, so a
        // missing or empty input.csv fails here with an IOException and no dialog opens.
        final PortObjectSpec spec = Flow.readTable(flow).getDataTableSpec();
        // Settings are not required here, so a folder without jobmanager.xml gives a manager with
        // its default settings.
        final NodeExecutionJobManager manager = Flow.loadManager(flow, false);
        // Lambdas cannot assign a local variable, so this one-element array carries an exception
        // out of the OK listener.
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            final NodeSettings saved = new NodeSettings("jobmanager");
            // The manager's current settings are copied into a fresh NodeSettings so the panel
            // starts from what is already saved.
            manager.save(saved);
            final NodeExecutionJobManagerPanel panel = manager.getSettingsPanelComponent(SplitType.USER);
            panel.loadSettings(saved);
            // Gives the panel the spec of the single table the node will receive on its data
            // input.
            panel.updateInputSpecs(new PortObjectSpec[] {spec});

            // The third argument makes the dialog modal, so setVisible(true) below blocks the
            // event thread's task until the dialog is disposed.
            final JDialog dialog = new JDialog((JDialog)null, "Job Manager Selection - " + flow.getName(), true);
            final JButton ok = new JButton("OK");
            final JButton cancel = new JButton("Cancel");
            ok.addActionListener(e -> {
                try {
                    final NodeSettings settings = new NodeSettings("jobmanager");
                    panel.saveSettings(settings);
                    manager.load(settings);
                    Flow.saveManager(manager, flow);
                    dialog.dispose();
                } catch (InvalidSettingsException ex) {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Invalid settings",
                        JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    // Any other error closes the dialog. It is rethrown after invokeAndWait
                    // returns.
                    failure[0] = ex;
                    dialog.dispose();
                }
            });
            // Cancel disposes without saving, so jobmanager.xml stays as it was.
            cancel.addActionListener(e -> dialog.dispose());
            final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            dialog.getContentPane().add(panel, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            // Closing the window acts like Cancel.
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Room for the executor's parameter table, whose tab may come only with a configuration chosen later
            dialog.setMinimumSize(new Dimension(640, 480));
            // pack respects the minimum size set above, so the dialog is at least 640x480.
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
        // The array is read only after invokeAndWait has returned, so the listener's write has
        // already finished.
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
