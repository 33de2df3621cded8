/*
 * Stand-in for the forms engine's com.orchestral.forms.engine.xml.DomUtil: XPath on JAXP, with
 * the prefix "default" for the namespace of the document element and "xforms" for XForms.
 */
package com.orchestral.forms.engine.xml;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtil {

    public static final String XFORMS_NS = "http://www.w3.org/2002/xforms";

    /**
     * The one node that the XPath selects from the context node; none or several is an error.
     */
    public static Node selectUniqueNode(Node context, String xpath) throws DomException {
        Document doc = context.getNodeType() == Node.DOCUMENT_NODE ? (Document) context : context.getOwnerDocument();
        final String defaultNs = doc.getDocumentElement().getNamespaceURI();
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                if ("default".equals(prefix)) {
                    return defaultNs == null ? XMLConstants.NULL_NS_URI : defaultNs;
                }
                return "xforms".equals(prefix) ? XFORMS_NS : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            NodeList nodes = (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
            if (nodes.getLength() != 1) {
                throw new DomException(nodes.getLength() + " nodes match " + xpath + ", expected one");
            }
            return nodes.item(0);
        } catch (XPathExpressionException e) {
            throw new DomException("Invalid XPath " + xpath, e);
        }
    }
}
