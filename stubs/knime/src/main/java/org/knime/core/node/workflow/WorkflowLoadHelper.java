/* Stand-in for the host's core: options for loading a workflow folder. */
package org.knime.core.node.workflow;

import java.io.File;

/** Options for loading a workflow folder; the stand-in needs none beyond the folder. */
public final class WorkflowLoadHelper {

    /** @param workflowDir the folder to load */
    public WorkflowLoadHelper(final File workflowDir) {
    }
}
