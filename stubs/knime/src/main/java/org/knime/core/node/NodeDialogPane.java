/* Stand-in for the host's core: the type of a node's settings dialog (no node here has one). */
package org.knime.core.node;

/** The settings dialog of a node. */
public abstract class NodeDialogPane {
}
