/* Stand-in for the host's core: an immutable in-memory table that can be saved to and loaded from a folder. */
package org.knime.core.node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.port.PortObject;

/** An immutable table held in memory; created by a {@link BufferedDataContainer}. */
public final class BufferedDataTable implements PortObject, Iterable<DataRow> {

    private static final String FILE_NAME = "table.bin";

    private static final int MAGIC = 0x4B544231;

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows;

    BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
        m_spec = spec;
        // Every row stays in memory as an unmodifiable copy, while the host's tables can also be
        // buffered to disk.
        m_rows = List.copyOf(rows);
    }

    /** @return the number of rows */
    public long size() { return m_rows.size(); }
    public DataTableSpec getDataTableSpec() { return m_spec; }
    @Override
    public DataTableSpec getSpec() { return m_spec; }

    @Override
    public CloseableRowIterator iterator() {
        final Iterator<DataRow> it = m_rows.iterator();
        return new CloseableRowIterator() {
            @Override
            public boolean hasNext() { return it.hasNext(); }

            @Override
            public DataRow next() { return it.next(); }

            // Closing does nothing here, while the host's row iterators can release open file
            // resources.
            @Override
            public void close() {
                // nothing held
            }
        };
    }

    /** Writes spec and rows into a file in the given folder (created if needed). Only string cells. */
    public void save(final File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create folder " + dir);
        }
        try (DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(new File(dir, FILE_NAME))))) {
            out.writeInt(MAGIC);
            out.writeInt(m_spec.getNumColumns());
            for (int i = 0; i < m_spec.getNumColumns(); i++) {
                writeString(out, m_spec.getColumnSpec(i).getName());
                writeString(out, m_spec.getColumnSpec(i).getCellClass().getName());
            }
            out.writeInt(m_rows.size());
            for (final DataRow row : m_rows) {
                writeString(out, row.getKey().getString());
                out.writeInt(row.getNumCells());
                for (int i = 0; i < row.getNumCells(); i++) {
                    final DataCell cell = row.getCell(i);
                    // Only string cells or null cells can be saved here, and any other cell type
                    // makes save throw, while the host's tables store cells of any type.
                    if (cell != null && !(cell instanceof StringCell)) {
                        throw new IOException("Cannot save cell type " + cell.getClass().getName());
                    }
                    writeString(out, cell == null ? null : cell.toString());
                }
            }
        }
    }

    /** Reads a table written by {@link #save(File)}. */
    public static BufferedDataTable load(final File dir) throws IOException {
        try (DataInputStream in = new DataInputStream(
            new BufferedInputStream(new FileInputStream(new File(dir, FILE_NAME))))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a saved table: " + new File(dir, FILE_NAME));
            }
            final DataColumnSpec[] cols = new DataColumnSpec[in.readInt()];
            for (int i = 0; i < cols.length; i++) {
                final String name = readString(in);
                final String cellClass = readString(in);
                try {
                    cols[i] = new DataColumnSpec(name, Class.forName(cellClass, false,
                        BufferedDataTable.class.getClassLoader()).asSubclass(DataCell.class));
                } catch (ClassNotFoundException | ClassCastException e) {
                    throw new IOException("Unknown cell class " + cellClass, e);
                }
            }
            final int nrRows = in.readInt();
            final List<DataRow> rows = new ArrayList<>(nrRows);
            for (int r = 0; r < nrRows; r++) {
                final String key = readString(in);
                final DataCell[] cells = new DataCell[in.readInt()];
                for (int i = 0; i < cells.length; i++) {
                    final String s = readString(in);
                    cells[i] = s == null ? null : new StringCell(s);
                }
                rows.add(new DefaultRow(key, cells));
            }
            return new BufferedDataTable(new DataTableSpec(cols), rows);
        }
    }

    // Strings are written as UTF-16 chars so any Java string round-trips exactly; length -1 means null.
    private static void writeString(final DataOutputStream out, final String s) throws IOException {
        out.writeInt(s == null ? -1 : s.length());
        if (s != null) {
            out.writeChars(s);
        }
    }

    private static String readString(final DataInputStream in) throws IOException {
        final int len = in.readInt();
        if (len < 0) {
            return null;
        }
        final char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }
}
