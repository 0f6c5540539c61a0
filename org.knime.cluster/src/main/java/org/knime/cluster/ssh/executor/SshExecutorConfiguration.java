/*
 * Names the SSH executor integration and builds an SshExecutorHandler bound to this configuration
 * when a cluster handler is requested.
 */
package org.knime.cluster.ssh.executor;

import org.knime.cluster.api.AbstractClusterConfiguration;
import org.knime.cluster.api.ClusterHandler;

public class SshExecutorConfiguration extends AbstractClusterConfiguration {

	@Override
	public String getIntegrationName() {
		return "SSH Executor";
	}
	
	@Override
	public ClusterHandler createClusterHandler() {
		return new SshExecutorHandler(this);
	}
}
