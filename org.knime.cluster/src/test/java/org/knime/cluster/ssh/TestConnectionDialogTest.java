/*
 * Opens the real TestConnectionDialog on a separate thread, because open blocks while the modal
 * dialog is shown, and polls the Swing event thread for the dialog's label. Once the label no
 * longer shows the connecting message, its text is recorded and Close is clicked, which must let
 * the opening thread finish. Success and a rejected password are both checked against their exact
 * texts.
 */
package org.knime.cluster.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.knime.cluster.TestConnectionDialog;

/** The modal Test connection dialog against the local sshd: the result its label shows (needs a display). */
class TestConnectionDialogTest {

    @BeforeEach
    void assumeSshd() {
        LocalSshd.assumeRunning();
    }

    @Test
    void reportsSuccess() throws Exception {
        assertEquals("Connection to root@localhost works.", shownResult(LocalSshd.root()));
    }

    @Test
    void reportsWrongPassword() throws Exception {
        assertEquals("Connection failed: Connection to ssh host failed: Exhausted available authentication methods",
            shownResult(LocalSshd.testUser("not-the-password")));
    }

    /** Opens the dialog, waits until its label shows a result, presses Close and returns that result. */
    private static String shownResult(final SshConfiguration config) throws Exception {
        // open blocks until the dialog is closed, so it cannot run on the test thread.
        final Thread opener = new Thread(() -> new TestConnectionDialog(config).open(null));
        opener.start();
        final AtomicReference<String> result = new AtomicReference<>();
        // Polls every 100 ms for at most 600 rounds, about one minute, and stops once a result is
        // recorded.
        for (int i = 0; i < 600 && result.get() == null; i++) {
            Thread.sleep(100);
            // Windows and their components are inspected on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                for (final Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && "Test connection".equals(d.getTitle())) {
                        // Relies on the layout built by open: the content pane's first child is
                        // the panel, whose components are the status label and then the Close
                        // button, in the order they were added.
                        final Component[] parts = ((Container)d.getContentPane().getComponent(0)).getComponents();
                        final String text = ((JLabel)parts[0]).getText();
                        // The initial text starts with Connecting; any other text is the result
                        // set in done.
                        if (!text.startsWith("Connecting")) {
                            result.set(text);
                            ((JButton)parts[1]).doClick();
                        }
                    }
                }
            });
        }
        // Waits up to 10 seconds for open to return after Close.
        opener.join(10_000);
        assertFalse(opener.isAlive(), "Close did not end the dialog");
        return result.get();
    }
}
