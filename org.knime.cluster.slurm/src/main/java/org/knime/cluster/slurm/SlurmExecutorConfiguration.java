/*
 * Holds the Slurm settings (job name prefix, partition, node and extra sbatch arguments) on top of
 * the base cluster configuration. It persists them through ConfigRO/ConfigWO and creates the
 * handler, preferences panel and per-node settings that use them. The panel writes into this
 * object as the user types, and the handler reads from it when it builds the sbatch call and the
 * script header. load and save call super first, so the base values are handled before the Slurm
 * keys.
 */
package org.knime.cluster.slurm;

import javax.swing.JPanel;

import org.knime.cluster.api.AbstractClusterConfiguration;
import org.knime.cluster.api.ClusterHandler;
import org.knime.cluster.api.ClusterJobSubSettings;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

/**
 * The configuration holding the cluster preferences.
 *
 */
public class SlurmExecutorConfiguration extends AbstractClusterConfiguration {

	/**
	 * Keys under which the four values are stored; renaming one stops previously saved
	 * configurations from loading that value.
	 */
	private static final String CFG_JOB_NAME_PREFIX = "jobNamePrefix";
	private static final String CFG_CLUSTER_PARTITION = "clusterPartition";
	private static final String CFG_CLUSTER_NODE = "clusterNode";
	private static final String CFG_SBATCH_PARAMETER = "sbatchParameter";

	/* central configuration values */
	private String m_jobNamePrefix = "knime-job";
	/**
	 * Empty means not set: the handler trims partition and node and writes no directive when the
	 * result is empty.
	 */
	private String m_clusterPartition = "";
	private String m_clusterNode = "";
	/**
	 * Inserted as-is into the sbatch command line that the handler runs through /bin/sh.
	 */
	private String m_sbatchParameter = "";

	public String getJobNamePrefix() {
		return m_jobNamePrefix;
	}

	public void setJobNamePrefix(final String jobNamePrefix) {
		this.m_jobNamePrefix = jobNamePrefix;
	}

	public String getClusterPartition() {
		return m_clusterPartition;
	}

	public void setClusterPartition(final String clusterPartition) {
		this.m_clusterPartition = clusterPartition;
	}

	public String getClusterNode() {
		return m_clusterNode;
	}

	public void setClusterNode(final String clusterNode) {
		this.m_clusterNode = clusterNode;
	}

	public String getSbatchParameter() {
		return m_sbatchParameter;
	}

	public void setSbatchParameter(final String sbatchParameter) {
		this.m_sbatchParameter = sbatchParameter;
	}

	public void load(final ConfigRO config) throws InvalidSettingsException {
		super.load(config);

		// The first three keys use getString without a default, so a config missing any of them
		// throws InvalidSettingsException.
		m_jobNamePrefix = config.getString(CFG_JOB_NAME_PREFIX);
		m_clusterPartition = config.getString(CFG_CLUSTER_PARTITION);
		m_clusterNode = config.getString(CFG_CLUSTER_NODE);
		// Only this key falls back to "", so configurations saved without it still load.
		m_sbatchParameter = config.getString(CFG_SBATCH_PARAMETER, "");
	}

	public void save(final ConfigWO config) throws InvalidSettingsException {
		super.save(config);

		config.addString(CFG_JOB_NAME_PREFIX, m_jobNamePrefix);
		config.addString(CFG_CLUSTER_PARTITION, m_clusterPartition);
		config.addString(CFG_CLUSTER_NODE, m_clusterNode);
		config.addString(CFG_SBATCH_PARAMETER, m_sbatchParameter);
	}

	@Override
	public String getIntegrationName() {
		return "Slurm Executor";
	}

	@Override
	public ClusterHandler createClusterHandler() {
		// The handler keeps a reference to this object, not a copy, so later edits made through
		// the panel are seen at submission time.
		return new SlurmExecutorHandler(this);
	}

	@Override
	public JPanel createConfigurationPanel() {
		return new SlurmExecutorConfigurationPanel(this);
	}

	@Override
	public ClusterJobSubSettings createExecutorNodeSettings() {
		return new SlurmExecutorNodeSettings();
	}
}
