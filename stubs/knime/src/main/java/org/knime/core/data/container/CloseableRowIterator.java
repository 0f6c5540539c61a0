/* Stand-in for the host's core: a row iterator that can be closed early. */
package org.knime.core.data.container;

import java.util.Iterator;

import org.knime.core.data.DataRow;

/** An iterator over the rows of a table; close releases it early. */
public abstract class CloseableRowIterator implements Iterator<DataRow>, AutoCloseable {

    @Override
    public abstract void close();
}
