/*
 * Registers the failed-rows splitter with the node framework: it creates the model and declares
 * that there are no views and no dialog, which is why both factory methods for them return null.
 */
package org.knime.cluster.nodes.failedrowssplitter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class FailedRowsSplitterNodeFactory extends NodeFactory<FailedRowsSplitterNodeModel> {

    @Override
    public FailedRowsSplitterNodeModel createNodeModel() {
        return new FailedRowsSplitterNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<FailedRowsSplitterNodeModel> createNodeView(final int viewIndex, final FailedRowsSplitterNodeModel nodeModel) {
        return null;
    }

    @Override
    protected boolean hasDialog() {
        return false;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return null;
    }

}
