package org.knime.cluster.api;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Dialog panel for {@link ClusterJobSubSettings}.
 *
 */
public abstract class ClusterJobSubSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The settings associated with this dialog. */
    protected ClusterJobSubSettings m_settings;

    /**
     * @param settings The settings associated with this dialog.
     */
    public ClusterJobSubSettingsPanel(final ClusterJobSubSettings settings) {
        // The panel shares this instance with its owner. applySettings writes into it and
        // loadSettings reads from it, and subclasses cast it to their concrete settings type.
        m_settings = settings;
    }

    /**
     * @return the name of this GUI tab
     */
    public abstract String getTabName();

    /**
     * Method to apply the user settings to the settings object.
     *
     * @throws InvalidSettingsException, if applying the settings fails for some reason.
     */
    public abstract void applySettings() throws InvalidSettingsException;

    /**
     * Method to load the settings from the settings object, to be called before the GUI is shown to a user.
     */
    public abstract void loadSettings();

    /**
     * Provides the spec of the input port, but just as a hint.
     *
     * @param inSpecs the specs of the corresponding input ports
     */
    public void updateInputSpecs(final PortObjectSpec[] inSpecs) {
        // nothing to do by default
    }
}
