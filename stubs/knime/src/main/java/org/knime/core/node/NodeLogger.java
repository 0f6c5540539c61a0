/* Stand-in for the host's core: a logger writing warnings and errors to stderr and everything to a log file. */
package org.knime.core.node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** A named logger; WARN and ERROR go to System.err, every level also to the file set by {@link #setLogFile}. */
public final class NodeLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    private static final Object LOCK = new Object();

    private static PrintWriter logFile;

    private final String m_name;

    private NodeLogger(final String name) { m_name = name; }

    /** @return a logger named after the class */
    public static NodeLogger getLogger(final Class<?> c) { return new NodeLogger(c.getName()); }

    /** Sends every level (DEBUG and up) also to the given file, appending; null stops file logging. */
    public static void setLogFile(final File file) {
        synchronized (LOCK) {
            if (logFile != null) {
                logFile.close();
                logFile = null;
            }
            if (file == null) {
                return;
            }
            try {
                final File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                logFile = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
            } catch (IOException e) {
                System.err.println("Could not open log file " + file + ": " + e);
            }
        }
    }

    public void debug(final Object o) { log("DEBUG", o, null); }
    public void debug(final Object o, final Throwable t) { log("DEBUG", o, t); }
    public void info(final Object o) { log("INFO", o, null); }
    public void info(final Object o, final Throwable t) { log("INFO", o, t); }
    public void warn(final Object o) { log("WARN", o, null); }
    public void warn(final Object o, final Throwable t) { log("WARN", o, t); }
    public void error(final Object o) { log("ERROR", o, null); }
    public void error(final Object o, final Throwable t) { log("ERROR", o, t); }

    private void log(final String level, final Object o, final Throwable t) {
        final String line = LocalDateTime.now().format(TIME) + " : " + String.format("%-5s", level) + " : "
            + Thread.currentThread().getName() + " : " + m_name + " : " + o;
        synchronized (LOCK) {
            if (level.equals("WARN") || level.equals("ERROR")) {
                final PrintStream err = System.err;
                err.println(line);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
            if (logFile != null) {
                logFile.println(line);
                if (t != null) {
                    t.printStackTrace(logFile);
                }
                logFile.flush();
            }
        }
    }
}
