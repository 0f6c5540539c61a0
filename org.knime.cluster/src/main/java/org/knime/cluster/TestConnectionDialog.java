/*
 * Shows a modal dialog whose label starts with a connecting message and is then replaced by the
 * outcome of an SSH test run in the background. open builds the panel and starts a SwingWorker.
 * The worker's doInBackground calls testConnection, and its done writes the returned text, or the
 * failure cause, into the label. open then shows the dialog, which blocks the caller until Close
 * disposes it. testConnection opens a connection from the stored settings, runs echo connected,
 * reports a nonzero exit code with the trimmed error output, and closes the connection on every
 * path.
 */
package org.knime.cluster;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.knime.cluster.api.ExecutionResult;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.ssh.SshConnection;

/**
 * Modal dialog that connects with the given SSH settings, runs a harmless command and shows whether it worked.
 */
public class TestConnectionDialog {

    /**
     * The SSH settings are used both to open the connection and to supply the host and user shown
     * in the messages.
     */
    private final SshConfiguration m_configuration;

    /**
     * @param configuration the SSH settings to test
     */
    public TestConnectionDialog(final SshConfiguration configuration) {
        m_configuration = configuration;
    }

    /**
     * Opens the dialog and blocks until the user closes it. The test runs in the background meanwhile.
     *
     * @param owner the owner frame
     */
    public void open(final Frame owner) {
        final JDialog dialog = new JDialog(owner, "Test connection", true);
        final JLabel status = new JLabel("Connecting to " + m_configuration.getHost() + " ...");
        final JButton close = new JButton("Close");
        // Disposing the modal dialog is what lets the blocking setVisible call in open return.
        close.addActionListener(e -> dialog.dispose());
        final JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(status, BorderLayout.CENTER);
        panel.add(close, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        // The worker is started before the dialog is shown because setVisible(true) on a modal
        // dialog does not return until the dialog is closed.
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException {
                return testConnection();
            }

            @Override
            protected void done() {
                try {
                    // get() returns the string from testConnection, while anything thrown there
                    // arrives wrapped in an ExecutionException.
                    status.setText(get());
                } catch (InterruptedException | ExecutionException e) {
                    // The cause is the exception thrown in doInBackground, e.g. the
                    // IllegalStateException from openConnection on a rejected password, giving
                    // "Connection failed: Connection to ssh host failed: ...".
                    status.setText("Connection failed: " + e.getCause().getMessage());
                }
                // Resizes the dialog to fit the new text, which can be longer than the initial
                // message.
                dialog.pack();
            }
        }.execute();
        // Sets the size while the test runs; pack in done replaces it once a result is shown.
        dialog.setSize(450, 130);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    private String testConnection() throws IOException {
        final SshConnection connection = m_configuration.openConnection();
        try {
            final ExecutionResult result = connection.createCommandExecutor().runCommand("echo", "connected");
            // A connection that opens but whose command exits with, say, 1 yields "Connection
            // failed: the test command exited with 1. " followed by the trimmed error output.
            if (result.getReturnCode() != 0) {
                return "Connection failed: the test command exited with " + result.getReturnCode() + ". "
                    + result.getErrorOutput().trim();
            }
            return "Connection to " + m_configuration.getUser() + "@" + m_configuration.getHost() + " works.";
        } finally {
            // Closing in finally releases the connection whether the command succeeds, exits
            // nonzero or throws.
            connection.close();
        }
    }
}
