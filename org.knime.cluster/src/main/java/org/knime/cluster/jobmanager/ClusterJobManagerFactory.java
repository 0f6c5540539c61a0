/*
 * Creates ClusterJobManager instances under the ID "org.knime.cluster.labs", which the manager
 * also reports. Each getInstance call returns a new manager with its own settings and observer.
 */
package org.knime.cluster.jobmanager;

import org.knime.core.node.workflow.NodeExecutionJobManager;
import org.knime.core.node.workflow.NodeExecutionJobManagerFactory;

public class ClusterJobManagerFactory implements NodeExecutionJobManagerFactory {

    @Override
    public String getID() {
        return "org.knime.cluster.labs";
    }

    @Override
    public String getLabel() {
        return "Cluster Executor";
    }

    @Override
    public NodeExecutionJobManager getInstance() {
        return new ClusterJobManager();
    }

}
