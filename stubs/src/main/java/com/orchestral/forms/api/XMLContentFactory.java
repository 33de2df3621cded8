/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.XMLContentFactory.
 */
package com.orchestral.forms.api;

import java.io.InputStream;

public interface XMLContentFactory {

    /** An empty document. */
    XMLContent createXMLContent() throws FormsException;

    /** The parsed document, validated when the factory has a schema. */
    XMLContent createXMLContent(InputStream in) throws FormsException;
}
