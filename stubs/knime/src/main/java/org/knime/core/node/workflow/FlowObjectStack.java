/* Stand-in for the host's core: a stack of flow variables. */
package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The flow variables of a node in the order pushed; of two with one name the later one is visible. */
public final class FlowObjectStack {

    private final List<FlowVariable> m_vars = new ArrayList<>();

    public synchronized void push(final FlowVariable var) {
        m_vars.add(var);
    }

    /** @return the visible variables by name, in the order their names were first pushed */
    public synchronized Map<String, FlowVariable> getAvailableFlowVariables() {
        final Map<String, FlowVariable> result = new LinkedHashMap<>();
        for (final FlowVariable v : m_vars) {
            result.put(v.getName(), v);
        }
        return result;
    }
}
