/* Stand-in for the host's core: a workflow (project) of nodes, saved to and loaded from a folder. */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;

/**
 * A workflow: nodes and nested workflows (projects) by index. {@link #ROOT} holds the projects. A workflow folder
 * holds {@code workflow.xml} (name; per node its factory, settings, state, message and flow variables) and per
 * node a folder {@code node_<index>} with its input and output tables and its internals.
 */
public final class WorkflowManager extends NodeContainer {

    /** The root of all projects. */
    public static final WorkflowManager ROOT = new WorkflowManager(new NodeID(null, 0), "ROOT");

    private static final String WORKFLOW_FILE = "workflow.xml";

    private final String m_name;

    private final Map<Integer, NodeContainer> m_nodes = new LinkedHashMap<>();

    private int m_nextIndex = 1;

    private WorkflowManager(final NodeID id, final String name) {
        super(id);
        m_name = name;
    }

    /** Creates an empty workflow inside this one. */
    public synchronized WorkflowManager createAndAddProject(final String name, final WorkflowCreationHelper h) {
        final WorkflowManager wfm = new WorkflowManager(new NodeID(getID(), m_nextIndex++), name);
        m_nodes.put(wfm.getID().getIndex(), wfm);
        return wfm;
    }

    public synchronized void removeProject(final NodeID id) {
        if (!(getNodeContainer(id) instanceof WorkflowManager)) {
            throw new IllegalArgumentException(id + " is not a project");
        }
        m_nodes.remove(id.getIndex());
    }

    /** Adds a node with the factory's model. */
    public synchronized NodeID createAndAddNode(final NodeFactory<?> factory) {
        return addNode(m_nextIndex, factory).getID();
    }

    synchronized NativeNodeContainer addNode(final int index, final NodeFactory<?> factory) {
        if (m_nodes.containsKey(index)) {
            throw new IllegalArgumentException("Index " + index + " is taken in " + getID());
        }
        final NativeNodeContainer nc = new NativeNodeContainer(new NodeID(getID(), index), factory);
        m_nodes.put(index, nc);
        m_nextIndex = Math.max(m_nextIndex, index + 1);
        return nc;
    }

    /**
     * Adds a copy of a native node (its model settings and incoming flow variables), keeping its index if free.
     *
     * @param inData the copy's inputs (index 0 the flow-variable port), or null for none
     * @return the copy's id
     */
    public NodeID copyNode(final NodeContainer source, final PortObject[] inData) throws InvalidSettingsException {
        if (!(source instanceof NativeNodeContainer src)) {
            throw new UnsupportedOperationException("Metanodes and components are not supported by the stand-in");
        }
        final NativeNodeContainer copy;
        synchronized (this) {
            final int index = source.getID().getIndex();
            copy = addNode(m_nodes.containsKey(index) ? m_nextIndex : index, src.getFactory());
        }
        copy.loadModelSettings(src.getModelSettings());
        copy.setIncomingVariables(src.getIncomingVariables());
        for (int i = 1; inData != null && i < inData.length; i++) {
            copy.setInData(i, inData[i]);
        }
        return copy.getID();
    }

    public synchronized Collection<NodeContainer> getNodeContainers() {
        return List.copyOf(m_nodes.values());
    }

    /** @throws IllegalArgumentException if the workflow holds no such node */
    public synchronized NodeContainer getNodeContainer(final NodeID id) {
        final NodeContainer nc = m_nodes.get(id.getIndex());
        if (nc == null || !nc.getID().equals(id)) {
            throw new IllegalArgumentException("No node " + id + " in workflow " + getID());
        }
        return nc;
    }

    /** @return the node as the given type, or null if missing or of another type and not failOnError */
    public <T> T getNodeContainer(final NodeID id, final Class<T> type, final boolean failOnError) {
        final NodeContainer nc;
        try {
            nc = getNodeContainer(id);
        } catch (IllegalArgumentException e) {
            if (failOnError) {
                throw e;
            }
            return null;
        }
        if (!type.isInstance(nc) && failOnError) {
            throw new IllegalArgumentException("Node " + id + " is not a " + type.getSimpleName());
        }
        return type.isInstance(nc) ? type.cast(nc) : null;
    }

    /** Connects the flow-variable ports (0 to 0): dest sees the outgoing flow variables of source. */
    public void addConnection(final NodeID source, final int sourcePort, final NodeID dest, final int destPort) {
        if (sourcePort != 0 || destPort != 0) {
            throw new IllegalArgumentException("The stand-in connects only flow-variable ports (0 to 0)");
        }
        getNodeContainer(dest, NativeNodeContainer.class, true).setFlowSource(getNodeContainer(source));
    }

    /**
     * Executes a node, in-process or, if it has one, through its job manager, and waits for the end.
     *
     * @return whether the node is executed
     * @throws IllegalStateException if the node is executing or misses an input
     */
    public boolean executeAndWait(final NodeID id) throws InterruptedException {
        return getNodeContainer(id, NativeNodeContainer.class, true).executeAndWait();
    }

    /** Cancels the execution of a node. */
    public void cancelExecution(final NodeID id) {
        getNodeContainer(id, NativeNodeContainer.class, true).cancelExecution();
    }

    /** Writes this workflow's native nodes into the folder (created if needed). */
    public void save(final File dir, final ExecutionMonitor exec) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        final NodeSettings settings = new NodeSettings("workflow");
        settings.addString("name", m_name);
        final NodeSettingsWO nodes = settings.addNodeSettings("nodes");
        for (final NodeContainer nc : getNodeContainers()) {
            if (!(nc instanceof NativeNodeContainer nnc)) {
                throw new IOException("Metanodes and components are not supported by the stand-in");
            }
            final String key = "node_" + nc.getID().getIndex();
            nnc.save(nodes.addNodeSettings(key), new File(dir, key), exec);
        }
        try (OutputStream os = new FileOutputStream(new File(dir, WORKFLOW_FILE))) {
            settings.saveToXML(os);
        }
    }

    /**
     * Loads a folder written by {@link #save} as a new project in this workflow; nodes keep their index. Nodes
     * that cannot be loaded are reported as errors in the result.
     *
     * @param keepNodeMessages whether the nodes keep their saved messages
     * @throws IOException if the folder holds no readable workflow
     */
    public WorkflowPersistor.WorkflowLoadResult load(final File dir, final ExecutionMonitor exec,
        final WorkflowLoadHelper loadHelper, final boolean keepNodeMessages) throws IOException {
        final NodeSettings settings;
        try (InputStream is = new FileInputStream(new File(dir, WORKFLOW_FILE))) {
            settings = NodeSettings.loadFromXML(is);
        }
        final WorkflowManager wfm =
            createAndAddProject(settings.getString("name", dir.getName()), new WorkflowCreationHelper());
        final WorkflowPersistor.WorkflowLoadResult result =
            new WorkflowPersistor.WorkflowLoadResult("Loading workflow " + dir, wfm);
        try {
            final NodeSettingsRO nodes = settings.getNodeSettings("nodes");
            for (final String key : nodes.keySet()) {
                try {
                    NativeNodeContainer.load(wfm, nodes.getNodeSettings(key), new File(dir, key), exec,
                        keepNodeMessages);
                } catch (Exception e) {
                    result.addError("Could not load " + key + ": " + messageOf(e));
                }
            }
        } catch (InvalidSettingsException e) {
            result.addError("No nodes in " + dir + ": " + e.getMessage());
        }
        return result;
    }

    @Override
    public int getNrInPorts() {
        return 0;
    }

    @Override
    public int getNrOutPorts() {
        return 0;
    }

    @Override
    public NodeOutPort getOutPort(final int index) {
        throw new IndexOutOfBoundsException("A workflow of the stand-in has no ports");
    }

    @Override
    public FlowObjectStack getFlowObjectStack() {
        return new FlowObjectStack();
    }

    @Override
    public NodeContainerExecutionResult createExecutionResult(final ExecutionMonitor exec) {
        throw new UnsupportedOperationException("Metanodes are not supported by the stand-in");
    }

    @Override
    public void loadExecutionResult(final NodeContainerExecutionResult result, final ExecutionMonitor exec,
        final WorkflowPersistor.LoadResult loadResult) {
        loadResult.addError("Metanodes are not supported by the stand-in");
    }
}
