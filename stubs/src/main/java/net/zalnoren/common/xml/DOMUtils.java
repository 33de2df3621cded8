/*
 * Stand-in for the maker's common library net.zalnoren.common.xml.DOMUtils, on JAXP.
 */
package net.zalnoren.common.xml;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtils {

    /**
     * Writes the node as XML, indented when asked, without an XML declaration.
     */
    public static void prettyPrintDOM(Node node, OutputStream out, boolean indent) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        t.transform(new DOMSource(node), new StreamResult(out));
    }

    /** The first element with this namespace and local name, or null. */
    public static Element getElementByTagNameNS(Document doc, String namespaceURI, String localName) {
        NodeList list = doc.getElementsByTagNameNS(namespaceURI, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** The element's text. */
    public static String getStringValue(Element element) {
        return element.getTextContent();
    }
}
