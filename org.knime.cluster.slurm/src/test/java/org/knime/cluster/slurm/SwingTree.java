package org.knime.cluster.slurm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/** Finds the components of a Swing panel by walking its tree. */
final class SwingTree {

    private SwingTree() {
    }

    /** @return every component of the given type in the tree, in layout order */
    static <T> List<T> all(final Component root, final Class<T> type) {
        return tree(root).filter(type::isInstance).map(type::cast).toList();
    }

    /** @return the label or button with the given text */
    static Component titled(final Component root, final String text) {
        return tree(root).filter(c -> text.equals(textOf(c))).findFirst()
            .orElseThrow(() -> new AssertionError("No component \"" + text + "\""));
    }

    /** @return the first component of the given type after the label or button with the given text (its field) */
    static <T> T field(final Component root, final String text, final Class<T> type) {
        final Component label = titled(root, text);
        final List<Component> siblings = Arrays.asList(label.getParent().getComponents());
        return siblings.subList(siblings.indexOf(label) + 1, siblings.size()).stream().flatMap(SwingTree::tree)
            .filter(type::isInstance).map(type::cast).findFirst()
            .orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " after \"" + text + "\""));
    }

    private static Stream<Component> tree(final Component c) {
        return c instanceof Container p
            ? Stream.concat(Stream.of(c), Arrays.stream(p.getComponents()).flatMap(SwingTree::tree)) : Stream.of(c);
    }

    private static String textOf(final Component c) {
        return c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText()
            : c instanceof Label l ? l.getText() : null;
    }
}
