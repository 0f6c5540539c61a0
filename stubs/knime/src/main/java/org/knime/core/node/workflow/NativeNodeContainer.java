/* Stand-in for the host's core: a node around a factory's model, executed in-process or by a job manager. */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.workflow.execresult.NativeNodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeContainerExecutionResult;
import org.knime.core.node.workflow.execresult.NodeExecutionResult;

/**
 * A node around the model of a {@link NodeFactory}. Ports: 0 is the flow-variable port, then the tables. The
 * incoming flow variables are those of the node connected to port 0 (see
 * {@link WorkflowManager#addConnection}) and those loaded with the node; the outgoing ones start as the incoming.
 */
public final class NativeNodeContainer extends SingleNodeContainer {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(NativeNodeContainer.class);

    private static final PortType FLOW_PORT = new PortType(FlowVariablePortObject.class);

    private static final PortType TABLE_PORT = new PortType(BufferedDataTable.class);

    private final Node m_node;

    private final PortObject[] m_inData;

    private final List<FlowVariable> m_inVars = new ArrayList<>();

    private volatile PortObject[] m_outData;

    private volatile FlowObjectStack m_outStack = new FlowObjectStack();

    private volatile NodeContainer m_flowSource;

    private volatile NodeExecutionJobManager m_jobManager;

    private volatile NodeExecutionJob m_job;

    private volatile ExecutionContext m_exec;

    private volatile File m_internDir;

    NativeNodeContainer(final NodeID id, final NodeFactory<?> factory) {
        super(id);
        m_node = new Node(factory);
        m_inData = new PortObject[m_node.getNrInPorts() + 1];
        m_inData[0] = FlowVariablePortObject.INSTANCE;
        updateState();
    }

    public NodeModel getNodeModel() {
        return m_node.getNodeModel();
    }

    @Override
    public int getNrInPorts() {
        return m_inData.length;
    }

    @Override
    public int getNrOutPorts() {
        return m_node.getNrOutPorts() + 1;
    }

    @Override
    public NodeOutPort getOutPort(final int index) {
        final PortObject[] out = m_outData;
        // Every port other than 0 reports the table port type in this stub, while in KNIME each
        // port has the type its node factory declares.
        return new NodeOutPort(index == 0 ? FLOW_PORT : TABLE_PORT, out == null ? null : out[index]);
    }

    /** Stands in for an upstream node: sets the input at a data port (1..) and resets the node. */
    public synchronized void setInData(final int port, final PortObject data) {
        if (port < 1 || port >= m_inData.length) {
            throw new IndexOutOfBoundsException("No data input port " + port + " at node " + getID());
        }
        checkNotExecuting();
        m_inData[port] = data;
        m_outData = null;
        updateState();
    }

    /** @return the model's settings (as saved by the model) */
    public NodeSettings getModelSettings() {
        final NodeSettings settings = new NodeSettings("model");
        m_node.saveSettingsTo(settings);
        return settings;
    }

    /** Validates and loads the model's settings. */
    public void loadModelSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_node.loadSettingsFrom(settings);
    }

    /** @param jobManager executes the node from now on; null executes it in-process */
    public void setJobManager(final NodeExecutionJobManager jobManager) {
        m_jobManager = jobManager;
    }

    @Override
    public FlowObjectStack getFlowObjectStack() {
        return m_outStack;
    }

    void setFlowSource(final NodeContainer source) {
        m_flowSource = source;
    }

    NodeFactory<?> getFactory() {
        return m_node.getFactory();
    }

    synchronized void setIncomingVariables(final List<FlowVariable> vars) {
        m_inVars.clear();
        m_inVars.addAll(vars);
    }

    /** @return the incoming variables: those of the node at port 0, then those loaded with this node */
    synchronized List<FlowVariable> getIncomingVariables() {
        final FlowObjectStack stack = new FlowObjectStack();
        final NodeContainer source = m_flowSource;
        if (source != null) {
            source.getFlowObjectStack().getAvailableFlowVariables().values().forEach(stack::push);
        }
        m_inVars.forEach(stack::push);
        return new ArrayList<>(stack.getAvailableFlowVariables().values());
    }

    /** Executes the node in-process or through its job manager and waits for the end. */
    boolean executeAndWait() throws InterruptedException {
        final FlowObjectStack incoming = new FlowObjectStack();
        synchronized (this) {
            checkNotExecuting();
            for (int i = 1; i < m_inData.length; i++) {
                if (m_inData[i] == null) {
                    throw new IllegalStateException("Node " + getID() + " has no input at port " + i);
                }
            }
            final FlowObjectStack out = new FlowObjectStack();
            for (final FlowVariable v : getIncomingVariables()) {
                incoming.push(v);
                out.push(v);
            }
            m_outStack = out;
            m_outData = null;
            m_internDir = null;
            setNodeMessage(new NodeMessage(NodeMessage.Type.RESET, ""));
            setState(State.EXECUTING);
        }
        final NodeExecutionJobManager manager = m_jobManager;
        if (manager == null) {
            executeInProcess(incoming);
        } else {
            final NodeExecutionJob job;
            try {
                job = manager.submitJob(this, m_inData.clone());
            } catch (RuntimeException e) {
                LOGGER.error("Job manager could not start the job: " + messageOf(e), e);
                executionEnded(false, messageOf(e));
                return false;
            }
            m_job = job;
            try {
                job.awaitEnd();
            } finally {
                m_job = null;
            }
        }
        return getState() == State.EXECUTED;
    }

    private void executeInProcess(final FlowObjectStack incoming) {
        final ExecutionContext exec = new ExecutionContext();
        m_exec = exec;
        try {
            // The stub treats every data input as a BufferedDataTable and casts it, so any other
            // port object at an input fails here and the node ends with an error. KNIME's node
            // models take their inputs as generic port objects.
            final BufferedDataTable[] in = new BufferedDataTable[m_inData.length - 1];
            for (int i = 0; i < in.length; i++) {
                in[i] = (BufferedDataTable)m_inData[i + 1];
            }
            final BufferedDataTable[] tables = m_node.execute(in, incoming, exec);
            final PortObject[] out = new PortObject[tables.length + 1];
            out[0] = FlowVariablePortObject.INSTANCE;
            System.arraycopy(tables, 0, out, 1, tables.length);
            m_outData = out;
            final String warning = m_node.getWarningMessage();
            if (warning != null && !warning.isEmpty()) {
                setNodeMessage(new NodeMessage(NodeMessage.Type.WARNING, warning));
            }
            executionEnded(true, null);
        } catch (Throwable t) {
            LOGGER.error("Execute failed: " + messageOf(t), t);
            executionEnded(false, messageOf(t));
        } finally {
            m_exec = null;
        }
    }

    /** Cancels a running execution: the job's cancel, or the in-process monitor's. */
    void cancelExecution() {
        final NodeExecutionJob job = m_job;
        if (job != null) {
            job.cancel();
        }
        final ExecutionContext exec = m_exec;
        if (exec != null) {
            exec.cancel();
        }
    }

    @Override
    void executionEnded(final boolean success, final String error) {
        if (!success) {
            m_outData = null;
        }
        super.executionEnded(success, error);
    }

    @Override
    public NodeContainerExecutionResult createExecutionResult(final ExecutionMonitor exec) {
        final NativeNodeContainerExecutionResult result = new NativeNodeContainerExecutionResult();
        result.setSuccess(getState() == State.EXECUTED);
        result.setMessage(getNodeMessage());
        final NodeExecutionResult ner = new NodeExecutionResult();
        final PortObject[] out = m_outData;
        if (out != null) {
            final PortObjectSpec[] specs = new PortObjectSpec[out.length];
            for (int i = 0; i < out.length; i++) {
                specs[i] = out[i] == null ? null : out[i].getSpec();
            }
            ner.setPortObjects(out.clone());
            ner.setPortObjectSpecs(specs);
        }
        if (getNodeMessage().getMessageType() == NodeMessage.Type.WARNING) {
            ner.setWarningMessage(getNodeMessage().getMessage());
        }
        ner.setFlowVariables(new ArrayList<>(m_outStack.getAvailableFlowVariables().values()));
        if (m_internDir != null) {
            ner.setNodeInternDir(new ReferencedFile(m_internDir));
        }
        result.setNodeExecutionResult(ner);
        return result;
    }

    /**
     * Takes the result's outputs, pushes its flow variables onto the outgoing stack (not those passed through
     * from the incoming ones if the stack holds their name), takes its message unless of type RESET and adds its
     * warning as a WARNING message. Outside an execution the node becomes EXECUTED.
     */
    @Override
    public void loadExecutionResult(final NodeContainerExecutionResult result, final ExecutionMonitor exec,
        final WorkflowPersistor.LoadResult loadResult) {
        if (!(result instanceof NativeNodeContainerExecutionResult nr) || nr.getNodeExecutionResult() == null) {
            loadResult.addError("Node " + getID() + ": not a native node's execution result");
            return;
        }
        final NodeMessage message = result.getNodeMessage();
        if (!result.isSuccess()) {
            loadResult.addError("Node " + getID() + ": the execution did not succeed"
                + (message == null ? "" : ": " + message.getMessage()));
            return;
        }
        final NodeExecutionResult ner = nr.getNodeExecutionResult();
        final PortObject[] out = ner.getPortObjects();
        if (out == null || out.length != getNrOutPorts()) {
            loadResult.addError("Node " + getID() + ": the result has " + (out == null ? "no" : out.length)
                + " outputs, the node " + getNrOutPorts());
            return;
        }
        if (ner.getNodeInternDirectory() != null) {
            try {
                m_node.loadInternals(ner.getNodeInternDirectory().getFile(), exec);
            } catch (IOException | CanceledExecutionException e) {
                loadResult.addWarning("Node " + getID() + ": could not load internals: " + messageOf(e));
            }
        }
        m_outData = out.clone();
        // The result's variables include the incoming ones passed through; pushing those again would hide
        // variables of that name pushed onto the outgoing stack since (such as the cluster executor's FailedRows).
        final List<FlowVariable> incoming = getIncomingVariables();
        final Map<String, FlowVariable> visible = m_outStack.getAvailableFlowVariables();
        for (final FlowVariable v : ner.getFlowVariables().orElse(List.of())) {
            final boolean passedThrough = incoming.stream().anyMatch(i -> i.getName().equals(v.getName())
                && i.getStringValue().equals(v.getStringValue()));
            if (!passedThrough || !visible.containsKey(v.getName())) {
                m_outStack.push(v);
            }
        }
        if (message != null && message.getMessageType() != NodeMessage.Type.RESET) {
            setNodeMessage(message);
        }
        final String warning = ner.getWarningMessage() == null ? "" : ner.getWarningMessage().strip();
        if (!warning.isEmpty()) {
            final NodeMessage current = getNodeMessage();
            final boolean join = current.getMessageType() == NodeMessage.Type.WARNING
                && !current.getMessage().isEmpty() && !current.getMessage().equals(warning);
            setNodeMessage(new NodeMessage(NodeMessage.Type.WARNING,
                join ? current.getMessage() + "\n" + warning : warning));
        }
        if (getState() != State.EXECUTING) {
            setState(State.EXECUTED);
        }
    }

    /** Writes the node's settings, state, message and variables into cfg and its tables and internals to dir. */
    void save(final NodeSettingsWO cfg, final File dir, final ExecutionMonitor exec) throws IOException {
        cfg.addInt("index", getID().getIndex());
        cfg.addString("factory", m_node.getFactory().getClass().getName());
        m_node.saveSettingsTo(cfg.addNodeSettings("model"));
        cfg.addString("state", getState().name());
        cfg.addString("message_type", getNodeMessage().getMessageType().name());
        cfg.addString("message", getNodeMessage().getMessage());
        saveVariables(cfg, "in", getIncomingVariables());
        saveVariables(cfg, "out", new ArrayList<>(m_outStack.getAvailableFlowVariables().values()));
        saveTables(m_inData, dir, "in_");
        final PortObject[] out = m_outData;
        if (out != null && getState() == State.EXECUTED) {
            saveTables(out, dir, "out_");
            final File internals = new File(dir, "internals");
            if (!internals.isDirectory() && !internals.mkdirs()) {
                throw new IOException("Could not create " + internals);
            }
            try {
                m_node.saveInternals(internals, exec);
            } catch (CanceledExecutionException e) {
                throw new IOException("Saving canceled", e);
            }
        }
    }

    /** Reads a node written by {@link #save} into wfm, keeping its index. */
    static void load(final WorkflowManager wfm, final NodeSettingsRO cfg, final File dir, final ExecutionMonitor exec,
        final boolean keepMessage) throws Exception {
        final Class<?> factoryClass = Class.forName(cfg.getString("factory"));
        final NodeFactory<?> factory = (NodeFactory<?>)factoryClass.getDeclaredConstructor().newInstance();
        final NativeNodeContainer nc = wfm.addNode(cfg.getInt("index"), factory);
        nc.m_node.loadSettingsFrom(cfg.getNodeSettings("model"));
        nc.setIncomingVariables(loadVariables(cfg, "in"));
        loadVariables(cfg, "out").forEach(nc.m_outStack::push);
        for (int i = 1; i < nc.m_inData.length; i++) {
            final File table = new File(dir, "in_" + i);
            if (table.isDirectory()) {
                nc.m_inData[i] = BufferedDataTable.load(table);
            }
        }
        if (keepMessage) {
            nc.setNodeMessage(new NodeMessage(NodeMessage.Type.valueOf(cfg.getString("message_type")),
                cfg.getString("message")));
        }
        if (State.valueOf(cfg.getString("state")) == State.EXECUTED) {
            final PortObject[] out = new PortObject[nc.getNrOutPorts()];
            out[0] = FlowVariablePortObject.INSTANCE;
            for (int i = 1; i < out.length; i++) {
                out[i] = BufferedDataTable.load(new File(dir, "out_" + i));
            }
            final File internals = new File(dir, "internals");
            if (internals.isDirectory()) {
                nc.m_node.loadInternals(internals, exec);
                nc.m_internDir = internals;
            }
            nc.m_outData = out;
            nc.setState(State.EXECUTED);
        } else {
            nc.updateState();
        }
    }

    private static void saveVariables(final NodeSettingsWO cfg, final String prefix, final List<FlowVariable> vars) {
        cfg.addStringArray(prefix + "_variable_names", vars.stream().map(FlowVariable::getName).toArray(String[]::new));
        cfg.addStringArray(prefix + "_variable_values",
            vars.stream().map(FlowVariable::getStringValue).toArray(String[]::new));
    }

    private static List<FlowVariable> loadVariables(final NodeSettingsRO cfg, final String prefix)
        throws InvalidSettingsException {
        final String[] names = cfg.getStringArray(prefix + "_variable_names");
        final String[] values = cfg.getStringArray(prefix + "_variable_values");
        final List<FlowVariable> vars = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            vars.add(new FlowVariable(names[i], values[i]));
        }
        return vars;
    }

    private static void saveTables(final PortObject[] data, final File dir, final String prefix) throws IOException {
        for (int i = 1; i < data.length; i++) {
            if (data[i] instanceof BufferedDataTable table) {
                table.save(new File(dir, prefix + i));
            }
        }
    }

    private void checkNotExecuting() {
        if (getState() == State.EXECUTING) {
            throw new IllegalStateException("Node " + getID() + " is executing");
        }
    }

    private void updateState() {
        boolean configured = true;
        for (final PortObject in : m_inData) {
            configured &= in != null;
        }
        setState(configured ? State.CONFIGURED : State.IDLE);
    }
}
