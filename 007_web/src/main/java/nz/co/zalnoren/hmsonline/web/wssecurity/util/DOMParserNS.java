/*
 * Creates a fresh DocumentBuilder per call from a namespace-aware factory, so parsed elements keep
 * their namespace URIs; the class only holds this static factory method.
 */
package nz.co.zalnoren.hmsonline.web.wssecurity.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Namespace-aware DOM parsing, as WS-Security processing needs.
 */
public final class DOMParserNS {

    private DOMParserNS() {
    }

    public static DocumentBuilder createBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }
}
