/* Stand-in for the host's core: the value type of cells holding a string. */
package org.knime.core.data;

/** A cell holding a string. */
public interface StringValue {

    String getStringValue();
}
