/* Stand-in for the host's core: creates a node's model, views and dialog. */
package org.knime.core.node;

/** Creates the model of a node and its views and dialog; needs a public no-argument constructor. */
public abstract class NodeFactory<T extends NodeModel> {

    public abstract T createNodeModel();

    protected abstract int getNrNodeViews();

    public abstract NodeView<T> createNodeView(int viewIndex, T nodeModel);

    protected abstract boolean hasDialog();

    protected abstract NodeDialogPane createNodeDialogPane();
}
