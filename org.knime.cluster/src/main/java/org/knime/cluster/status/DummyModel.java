/*
 * Node model with zero input and zero output ports whose hooks all do nothing, so it stores no
 * settings and no internals. StatusView passes an instance to its NodeView superclass, which
 * requires a model, while everything the view displays comes from a StatusViewObserver instead.
 */
package org.knime.cluster.status;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public class DummyModel extends NodeModel {

	public DummyModel() {
		super(0,0);
	}

	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		
	}

	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) {
		
	}

	@Override
	protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
		
	}

	@Override
	protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
		
	}

	@Override
	protected void reset() {
		
	}
}
