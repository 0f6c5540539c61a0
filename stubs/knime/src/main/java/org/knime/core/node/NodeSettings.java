/* Stand-in for the host's core: node settings, a config tree stored as XML. */
package org.knime.core.node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.knime.core.node.config.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Settings of a node; every sub-config is again a NodeSettings, also after {@link #loadFromXML}. */
public class NodeSettings extends Config implements NodeSettingsRO, NodeSettingsWO {

    private static final String ROOT = "config";

    /** @param key the key of the settings */
    public NodeSettings(final String key) { super(key); }
    @Override
    protected Config createSubConfig(final String key) { return new NodeSettings(key); }
    @Override
    public NodeSettings addNodeSettings(final String key) { return (NodeSettings)addConfig(key); }

    @Override
    public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
        return (NodeSettings)getConfig(key);
    }

    /** Writes the settings as an XML document (UTF-8); the stream is left open. */
    public void saveToXML(final OutputStream os) throws IOException {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element root = doc.createElement(ROOT);
            // The tree is written in this stub's own layout, one element per entry named after its
            // value type. KNIME's settings files hold entry elements with key, type and value
            // attributes instead, so a KNIME file fails here: loadFrom rejects its entry elements
            // as unknown.
            saveTo(root);
            doc.appendChild(root);
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(os));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException("Could not write settings \"" + getKey() + "\": " + e.getMessage(), e);
        }
    }

    /** Reads settings written by {@link #saveToXML}; malformed input gives an IOException. */
    public static NodeSettings loadFromXML(final InputStream is) throws IOException {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
            final Element root = db.parse(is).getDocumentElement();
            if (!ROOT.equals(root.getTagName()) || !root.hasAttribute("key")) {
                throw new IOException("Not a settings document: root element <" + root.getTagName() + ">");
            }
            final NodeSettings settings = new NodeSettings(root.getAttribute("key"));
            settings.loadFrom(root);
            return settings;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not read settings: " + e.getMessage(), e);
        }
    }
}
