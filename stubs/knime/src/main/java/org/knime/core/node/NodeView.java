/* Stand-in for the host's core: a node's view, which the host shows in a Swing window. */
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** A view of a node model; shows the component set by the view, or a "no data" label. */
public abstract class NodeView<T extends NodeModel> {

    private final JPanel m_content = new JPanel(new BorderLayout());

    private final JLabel m_noData = new JLabel("<html><center>No data to display</center></html>",
        SwingConstants.CENTER);

    private Component m_component;

    private boolean m_showNoData;

    private JFrame m_frame;

    /** @param nodeModel the model shown (the views here take their data elsewhere) */
    protected NodeView(final T nodeModel) {
        m_noData.setPreferredSize(new Dimension(400, 300));
        m_content.add(m_noData);
    }

    /** Shows the "no data" label instead of the component while set. */
    protected void setShowNODATALabel(final boolean show) {
        m_showNoData = show;
        runInEDT(this::updateContent);
    }

    /** Sets the view's component; null shows the "no data" label. Any thread may call this. */
    protected void setComponent(final Component component) {
        m_component = component;
        runInEDT(this::updateContent);
    }

    protected abstract void onClose();

    protected abstract void onOpen();

    protected abstract void modelChanged();

    /**
     * The host's part: shows the view in a new window and calls {@link #onOpen()}; closing the window calls
     * {@link #onClose()}.
     *
     * @param title the window title
     * @return the window
     */
    public JFrame openViewInFrame(final String title) {
        final JFrame[] frame = new JFrame[1];
        final Runnable open = () -> {
            final JFrame f = new JFrame(title);
            f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            f.getContentPane().add(m_content);
            f.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    m_frame = null;
                    onClose();
                }
            });
            m_frame = f;
            f.pack();
            f.setLocationByPlatform(true);
            f.setVisible(true);
            frame[0] = f;
            onOpen();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            open.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(open);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not open view: " + e.getCause(), e.getCause());
            }
        }
        return frame[0];
    }

    private void updateContent() {
        final Component shown = m_component == null || m_showNoData ? m_noData : m_component;
        if (shown.getParent() == m_content) {
            return;
        }
        m_content.removeAll();
        m_content.add(shown);
        m_content.revalidate();
        m_content.repaint();
        if (m_frame != null) {
            m_frame.pack();
        }
    }

    private static void runInEDT(final Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
