/*
 * Cluster factory entry point that returns a new SshExecutorConfiguration on each call to
 * createClusterConfiguration.
 */
package org.knime.cluster.ssh.executor;

import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterFactory;

@SuppressWarnings("restriction")
public class SshExecutorFactory implements ClusterFactory {

	@Override
	public ClusterConfiguration createClusterConfiguration() {
		return new SshExecutorConfiguration();
	}
	
}
