/* Stand-in for the host's core: a tree of typed settings entries and sub-configs, with an XML form. */
package org.knime.core.node.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.knime.core.node.InvalidSettingsException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A tree of typed entries (string, boolean, int, long, string array) and sub-configs, in insertion order. */
public class Config implements ConfigRO, ConfigWO {

    /**
     * This stub knows only these value types plus sub-configs, whereas KNIME's Config also stores
     * doubles, chars, bytes, shorts and further types.
     */
    private static final String STRING = "string", BOOLEAN = "boolean", INT = "int", LONG = "long",
            STRING_ARRAY = "stringarray", CONFIG = "config", ITEM = "item";

    private record Entry(String type, Object value) {
    }

    private final String m_key;

    private final Map<String, Entry> m_entries = new LinkedHashMap<>();

    /** @param key the key of this config */
    public Config(final String key) { m_key = key; }

    /** Creates an empty sub-config; subclasses return their own type so sub-configs keep it. */
    protected Config createSubConfig(final String key) { return new Config(key); }
    @Override
    public String getKey() { return m_key; }
    @Override
    public boolean containsKey(final String key) { return m_entries.containsKey(key); }
    @Override
    public Set<String> keySet() { return Collections.unmodifiableSet(m_entries.keySet()); }

    private Object get(final String key, final String type) throws InvalidSettingsException {
        final Entry e = m_entries.get(key);
        if (e == null) {
            throw new InvalidSettingsException("Config for key \"" + key + "\" not found in \"" + m_key + "\"");
        }
        if (!e.type().equals(type)) {
            throw new InvalidSettingsException(
                "Entry \"" + key + "\" in \"" + m_key + "\" holds a " + e.type() + ", not a " + type);
        }
        return e.value();
    }

    private Object getOr(final String key, final String type, final Object def) {
        final Entry e = m_entries.get(key);
        return e != null && e.type().equals(type) ? e.value() : def;
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException { return (String)get(key, STRING); }
    @Override
    public String getString(final String key, final String def) { return (String)getOr(key, STRING, def); }
    @Override
    public boolean getBoolean(final String key) throws InvalidSettingsException { return (Boolean)get(key, BOOLEAN); }
    @Override
    public boolean getBoolean(final String key, final boolean def) { return (Boolean)getOr(key, BOOLEAN, def); }
    @Override
    public int getInt(final String key) throws InvalidSettingsException { return (Integer)get(key, INT); }
    @Override
    public int getInt(final String key, final int def) { return (Integer)getOr(key, INT, def); }
    @Override
    public long getLong(final String key) throws InvalidSettingsException { return (Long)get(key, LONG); }
    @Override
    public long getLong(final String key, final long def) { return (Long)getOr(key, LONG, def); }

    @Override
    public String[] getStringArray(final String key) throws InvalidSettingsException {
        final String[] a = (String[])get(key, STRING_ARRAY);
        return a == null ? null : a.clone();
    }

    @Override
    public String[] getStringArray(final String key, final String... def) {
        try {
            return getStringArray(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public Config getConfig(final String key) throws InvalidSettingsException { return (Config)get(key, CONFIG); }
    @Override
    public void addString(final String key, final String value) { m_entries.put(key, new Entry(STRING, value)); }
    @Override
    public void addBoolean(final String key, final boolean value) { m_entries.put(key, new Entry(BOOLEAN, value)); }
    @Override
    public void addInt(final String key, final int value) { m_entries.put(key, new Entry(INT, value)); }
    @Override
    public void addLong(final String key, final long value) { m_entries.put(key, new Entry(LONG, value)); }

    @Override
    public void addStringArray(final String key, final String... values) {
        m_entries.put(key, new Entry(STRING_ARRAY, values == null ? null : values.clone()));
    }

    @Override
    public Config addConfig(final String key) {
        final Config sub = createSubConfig(key);
        m_entries.put(key, new Entry(CONFIG, sub));
        return sub;
    }

    /** Writes this config's key and entries into the given (empty) element. */
    protected void saveTo(final Element el) {
        el.setAttribute("key", m_key);
        for (final Map.Entry<String, Entry> en : m_entries.entrySet()) {
            final Entry e = en.getValue();
            final Element child = el.getOwnerDocument().createElement(e.type());
            child.setAttribute("key", en.getKey());
            if (e.type().equals(CONFIG)) {
                ((Config)e.value()).saveTo(child);
            } else if (e.type().equals(STRING_ARRAY) && e.value() != null) {
                for (final String s : (String[])e.value()) {
                    final Element item = el.getOwnerDocument().createElement(ITEM);
                    setValue(item, s);
                    child.appendChild(item);
                }
            } else {
                setValue(child, e.value() == null ? null : e.value().toString());
            }
            el.appendChild(child);
        }
    }

    /** Reads the entries written by {@link #saveTo(Element)} from the given element into this config. */
    protected void loadFrom(final Element el) throws IOException {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element c)) {
                continue;
            }
            if (!c.hasAttribute("key")) {
                throw new IOException("Element <" + c.getTagName() + "> has no key");
            }
            final String key = c.getAttribute("key");
            try {
                switch (c.getTagName()) {
                    case STRING -> addString(key, value(c));
                    case BOOLEAN -> addBoolean(key, parseBoolean(value(c)));
                    case INT -> addInt(key, Integer.parseInt(value(c)));
                    case LONG -> addLong(key, Long.parseLong(value(c)));
                    case CONFIG -> addConfig(key).loadFrom(c);
                    case STRING_ARRAY -> addStringArray(key, items(c));
                    default -> throw new IOException("Unknown settings element <" + c.getTagName() + ">");
                }
            } catch (NumberFormatException e) {
                throw new IOException("Invalid number for key \"" + key + "\"", e);
            }
        }
    }

    private static String[] items(final Element c) throws IOException {
        if ("true".equals(c.getAttribute("null"))) {
            return null;
        }
        final List<String> items = new ArrayList<>();
        for (Node i = c.getFirstChild(); i != null; i = i.getNextSibling()) {
            if (i instanceof Element item) {
                items.add(value(item));
            }
        }
        return items.toArray(new String[0]);
    }

    private static boolean parseBoolean(final String s) throws IOException {
        if (!"true".equals(s) && !"false".equals(s)) {
            throw new IOException("Invalid boolean \"" + s + "\"");
        }
        return Boolean.parseBoolean(s);
    }

    private static void setValue(final Element el, final String s) {
        if (s == null) {
            el.setAttribute("null", "true");
            return;
        }
        // Backslashes, control characters and line breaks, and surrogates (XML 1.0 cannot hold lone ones) are
        // written as a backslash escape, so attribute normalisation leaves the text alone.
        final StringBuilder b = new StringBuilder(s.length());
        for (final char c : s.toCharArray()) {
            if (c == '\\') {
                b.append("\\\\");
            } else if (c < 0x20 || (c >= 0xD800 && c <= 0xDFFF) || c >= 0xFFFE) {
                b.append(String.format("\\u%04x", (int)c));
            } else {
                b.append(c);
            }
        }
        el.setAttribute("value", b.toString());
    }

    private static String value(final Element el) throws IOException {
        if ("true".equals(el.getAttribute("null"))) {
            return null;
        }
        if (!el.hasAttribute("value")) {
            throw new IOException("Element <" + el.getTagName() + "> has no value");
        }
        final String s = el.getAttribute("value");
        final StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
            } else if (i + 1 < s.length() && s.charAt(i + 1) == '\\') {
                b.append('\\');
                i++;
            } else if (i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                throw new IOException("Invalid escape in \"" + s + "\"");
            }
        }
        return b.toString();
    }
}
