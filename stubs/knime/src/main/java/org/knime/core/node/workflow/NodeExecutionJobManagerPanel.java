/* Stand-in for the host's core: the settings panel of a job manager in a node's dialog. */
package org.knime.core.node.workflow;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

/** The settings panel of a job manager. */
public abstract class NodeExecutionJobManagerPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public abstract void saveSettings(NodeSettingsWO settings) throws InvalidSettingsException;

    public abstract void loadSettings(NodeSettingsRO settings);

    /** @param inSpecs the specs of the node's inputs, the flow-variable port excluded */
    public abstract void updateInputSpecs(PortObjectSpec[] inSpecs);
}
