/*
 * Adds an XML digital signature to the DOM of an XMLContent and returns the same content object,
 * now changed. The transform reads a base URI, a parent element and an Id from the context map. It
 * appends the new Signature element under that parent, references the element whose ID matches,
 * and puts the certificate and its public key into KeyInfo. It then signs with the private key.
 * The Apache XML Security library must be initialised once before any XMLSignature is built, which
 * the static block does. After signing, it increments the static counter in
 * HttpClientTransportBase if an audit flag read at entry was nonzero.
 */
package nz.co.zalnoren.hlinkForms.transformers;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;

import java.security.cert.X509Certificate;
import java.util.Map;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;
import nz.co.orion.hms2.security.KeyAndCertificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSignatureTransformer implements Transformer
{
    /**
     * The one-argument constructor uses this; the two-argument constructor accepts any algorithm
     * URI, and the XMLSignature constructor checks that URI when transform runs.
     */
    public static final String DEFAULT_SIGNATURE_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    public static final String DEFAULT_BASE_URI = "XMLSignatureInstance";

    public static final String CONTEXT_KEY_BASE_URI = "baseURI";
    public static final String CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT = "parentElement";
    public static final String CONTEXT_KEY_NAMESPACE = "namespaceURI";
    public static final String CONTEXT_KEY_ID = "Id";

    private KeyAndCertificate keyAndCertificate;
    private String signatureAlgorithm;

    /**
     * Init.init() registers the library's algorithms and resolvers; doing it on class load means
     * it has run before any transform call.
     */
    static
    {
        Init.init();
    }

    public XMLSignatureTransformer(KeyAndCertificate keyAndCertificate)
    {
        this.keyAndCertificate = keyAndCertificate;
        this.signatureAlgorithm = DEFAULT_SIGNATURE_ALGORITHM;
    }

    public XMLSignatureTransformer(KeyAndCertificate keyAndCertificate, String signatureAlgorithm)
    {
        this.keyAndCertificate = keyAndCertificate;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Override
    public Content transform(Content input, Map context) throws TransformException
    {
        // Read once at entry, so only the flag's value at that moment decides whether the counter
        // is incremented after signing.
        int auditCounter = ZalnoRenRequestAuditTransformer.flag;
        Document document;
        try
        {
            // Only XMLContent exposes a DOM Document, so any other content type is rejected before
            // any signing work.
            if (!(input instanceof XMLContent))
            {
                throw new TransformException("non xml content can not be transformed:" + input.toString());
            }
            document = ((XMLContent) input).getDocument();
        }
        catch (FormsException e)
        {
            throw new TransformException("error when retrieving document from XMLContent.", e);
        }

        try
        {
            String baseURI = (String) context.get(CONTEXT_KEY_BASE_URI);
            // A whitespace-only value such as "  " counts as missing and falls back to
            // DEFAULT_BASE_URI.
            if (baseURI == null || baseURI.trim().length() == 0)
            {
                baseURI = DEFAULT_BASE_URI;
            }

            Element parentElement = (Element) context.get(CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT);
            // The parent element has no default, so the transform fails rather than guess where
            // the signature belongs.
            if (parentElement == null)
            {
                throw new TransformException("the parent element which hosts the XML signature is not specified.");
            }

            XMLSignature sig = new XMLSignature(document, baseURI, signatureAlgorithm);
            // The Signature element is placed in the document before sign() runs, so signing
            // happens with the element already at its final position.
            parentElement.appendChild(sig.getElement());

            String id = (String) context.get(CONTEXT_KEY_ID);
            // The reference is a same-document fragment: an Id of "req1" gives "#req1".
            sig.addDocument("#" + id);

            // The certificate and its public key both go into KeyInfo, and the signature is made
            // with the matching private key from the same KeyAndCertificate.
            X509Certificate clientCert = keyAndCertificate.getCertificate();
            sig.addKeyInfo(clientCert);
            sig.addKeyInfo(clientCert.getPublicKey());
            sig.sign(keyAndCertificate.getPrivateKey());
        }
        catch (XMLSecurityException e)
        {
            // Library failures are wrapped so callers only deal with TransformException.
            throw new TransformException("Error occurred when adding XML signature.", e);
        }
        if (auditCounter != 0)
        {
            HttpClientTransportBase.counter++;
        }
        return input;
    }
}
