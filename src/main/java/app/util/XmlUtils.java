package app.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public class XmlUtils {

    /** Parses an XML text into a DOM document. */
    public static Document parseXml(String xml, boolean namespaceAware) throws IOException {
        // Parser setup errors and malformed XML both come out as IOException with the cause kept,
        // so callers handle a single exception type.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid XML", e);
        }
    }
}
