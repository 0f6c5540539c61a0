/*
 * Node-level sbatch arguments held by the parameter-list base class under the name
 * "slurmParameters", appended by SlurmExecutorHandler.scheduleJob and edited through a Slurm
 * settings panel.
 */
package org.knime.cluster.slurm;

import org.knime.cluster.api.ClusterJobSubSettingsPanel;
import org.knime.cluster.api.ExecutorParametersNodeSettings;

/**
 * The node specific settings for the Slurm integration.
 *
 */
public class SlurmExecutorNodeSettings extends ExecutorParametersNodeSettings {

	public SlurmExecutorNodeSettings() {
		super("slurmParameters");
	}

	@Override
	public ClusterJobSubSettingsPanel getSettingsPanel() {
		return new SlurmExecutorNodeSettingsPanel(this);
	}

}
