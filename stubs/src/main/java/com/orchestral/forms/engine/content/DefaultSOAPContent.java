/*
 * Stand-in for the forms engine's com.orchestral.forms.engine.content.DefaultSOAPContent: a SAAJ
 * SOAP message (with its attachments) as XML content; its SOAP part is the DOM document.
 */
package com.orchestral.forms.engine.content;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.XMLNode;

import org.w3c.dom.Document;

public class DefaultSOAPContent implements XMLContent {

    private final SOAPMessage message;

    public DefaultSOAPContent(SOAPMessage message) {
        this.message = message;
    }

    public SOAPMessage getSOAPMessage() {
        return message;
    }

    public Document getDocument() throws FormsException {
        return message.getSOAPPart();
    }

    public XMLNode getNode(String xpath) throws FormsException {
        return new DefaultXMLContent(message.getSOAPPart()).getNode(xpath);
    }

    /** The MIME type as last saved (multipart/related when the message has attachments). */
    public String getContentType() {
        String[] type = message.getMimeHeaders().getHeader("Content-Type");
        if (type == null) {
            try {
                message.saveChanges();
            } catch (SOAPException e) {
                throw new IllegalStateException("Cannot save the SOAP message", e);
            }
            type = message.getMimeHeaders().getHeader("Content-Type");
        }
        // SAAJ folds a long multipart header over lines; HTTP wants it on one line
        return type[0].replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    public void writeToStream(OutputStream out) throws IOException {
        try {
            message.saveChanges();
            message.writeTo(out);
        } catch (SOAPException e) {
            throw new IOException("Cannot write the SOAP message", e);
        }
    }
}
