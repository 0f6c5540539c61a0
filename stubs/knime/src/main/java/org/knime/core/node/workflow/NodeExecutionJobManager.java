/* Stand-in for the host's core: runs a node's execution as a job of its own. */
package org.knime.core.node.workflow;

import java.io.IOException;
import java.net.URL;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NodeView;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** Executes nodes: {@link #submitJob} starts a job whose {@link NodeExecutionJob#run()} executes the node. */
public interface NodeExecutionJobManager {

    /** @param inputData the flow-variable port object at index 0, then the node's input tables */
    NodeExecutionJob submitJob(NodeContainer nc, PortObject[] inputData);

    NodeExecutionJobManagerPanel getSettingsPanelComponent(NodeContainer.NodeContainerSettings.SplitType splitType);

    String getID();

    URL getIcon();

    boolean canDisconnect(NodeExecutionJob job);

    void saveReconnectSettings(NodeExecutionJob job, NodeSettingsWO settings);

    NodeExecutionJob loadFromReconnectSettings(NodeSettingsRO settings, PortObject[] inports, NodeContainer nc)
        throws InvalidSettingsException, NodeExecutionJobReconnectException;

    void disconnect(NodeExecutionJob job);

    void save(NodeSettingsWO settings);

    void load(NodeSettingsRO settings) throws InvalidSettingsException;

    PortObjectSpec[] configure(PortObjectSpec[] inSpecs, PortObjectSpec[] nodeModelOutSpecs)
        throws InvalidSettingsException;

    boolean hasView();

    NodeView<? extends NodeModel> getView(NodeContainer nc);

    String getViewName(NodeContainer nc);

    void resetAllViews();

    void closeAllViews();

    boolean canSaveInternals();

    void saveInternals(ReferencedFile directory) throws IOException;

    void loadInternals(ReferencedFile directory) throws IOException;
}
