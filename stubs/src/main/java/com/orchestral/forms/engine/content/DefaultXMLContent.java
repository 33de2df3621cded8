/*
 * Stand-in for the forms engine's XML content: a DOM document written out as XML.
 */
package com.orchestral.forms.engine.content;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.XMLNode;
import com.orchestral.forms.engine.xml.DomException;
import com.orchestral.forms.engine.xml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DefaultXMLContent implements XMLContent {

    private final Document document;

    public DefaultXMLContent(Document document) {
        this.document = document;
    }

    public Document getDocument() throws FormsException {
        return document;
    }

    public XMLNode getNode(String xpath) throws FormsException {
        try {
            final Node node = DomUtil.selectUniqueNode(document.getDocumentElement(), xpath);
            return new XMLNode() {
                public Node getW3CNode() {
                    return node;
                }
            };
        } catch (DomException e) {
            throw new FormsException("Cannot select " + xpath, e);
        }
    }

    public String getContentType() {
        return "text/xml; charset=utf-8";
    }

    public void writeToStream(OutputStream out) throws IOException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Cannot write the XML document", e);
        }
    }
}
