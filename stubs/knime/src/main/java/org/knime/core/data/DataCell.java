/* Stand-in for the host's core: a table cell. */
package org.knime.core.data;

/** A table cell; {@link #toString()} gives its text. */
public abstract class DataCell {

    @Override
    public abstract String toString();

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
