package org.knime.cluster.slurm;

import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterFactory;

/**
 * The factory to create slurm based configurations and the respective handler.
 *
 */
public class SlurmExecutorFactory implements ClusterFactory {

	@Override
	public ClusterConfiguration createClusterConfiguration() {
		return new SlurmExecutorConfiguration();
	}

}
