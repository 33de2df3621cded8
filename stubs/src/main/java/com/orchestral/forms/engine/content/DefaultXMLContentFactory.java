/*
 * Stand-in for the forms engine's com.orchestral.forms.engine.content.DefaultXMLContentFactory:
 * parses XML namespace aware and, when it has a schema, validates it and checks its namespace.
 */
package com.orchestral.forms.engine.content;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.XMLContentFactory;

import org.w3c.dom.Document;

public class DefaultXMLContentFactory implements XMLContentFactory {

    private final String namespace;
    private final String schemaURL;

    public DefaultXMLContentFactory() {
        this(null, null);
    }

    public DefaultXMLContentFactory(String namespace, String schemaURL) {
        this.namespace = namespace;
        this.schemaURL = schemaURL;
    }

    private static DocumentBuilderFactory builderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    public XMLContent createXMLContent() throws FormsException {
        try {
            return new DefaultXMLContent(builderFactory().newDocumentBuilder().newDocument());
        } catch (Exception e) {
            throw new FormsException("Cannot create an XML document", e);
        }
    }

    public XMLContent createXMLContent(InputStream in) throws FormsException {
        Document doc;
        try {
            doc = builderFactory().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new FormsException("Content is not well-formed XML", e);
        }
        if (namespace != null && !namespace.equals(doc.getDocumentElement().getNamespaceURI())) {
            throw new FormsException("Expected content in namespace " + namespace + " but got "
                    + doc.getDocumentElement().getNamespaceURI());
        }
        if (schemaURL != null) {
            try {
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new URL(schemaURL))
                        .newValidator().validate(new DOMSource(doc));
            } catch (Exception e) {
                throw new FormsException("Content does not match schema " + schemaURL + ": " + e.getMessage(), e);
            }
        }
        return new DefaultXMLContent(doc);
    }
}
