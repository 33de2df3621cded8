/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.XMLContent, content held as a DOM
 * document.
 */
package com.orchestral.forms.api;

import org.w3c.dom.Document;

public interface XMLContent extends Content {

    Document getDocument() throws FormsException;

    /** The one node the XPath selects from the document element (prefixes default and xforms). */
    XMLNode getNode(String xpath) throws FormsException;
}
