/* Stand-in for the host's core: whether an execution succeeded. */
package org.knime.core.node.workflow.execresult;

/** Whether an execution succeeded. */
public interface NodeContainerExecutionStatus {

    NodeContainerExecutionStatus FAILURE = () -> false;

    NodeContainerExecutionStatus SUCCESS = () -> true;

    boolean isSuccess();
}
