package org.knime.cluster.slurm;

import org.knime.cluster.api.ExecutorParametersNodeSettingsPanel;

/**
 *
 * The panel containing a model and label for the node specific settings.
 *
 */
public class SlurmExecutorNodeSettingsPanel extends ExecutorParametersNodeSettingsPanel {

	private static final long serialVersionUID = -4835044908424997062L;

	public SlurmExecutorNodeSettingsPanel(SlurmExecutorNodeSettings settings) {
		super(settings);
	}

	@Override
	public String getTabName() {
		return "Slurm Settings";
	}

	@Override
	protected String getParametersName() {
		return "sbatch";
	}
}
