/*
 * Tests the form-engine transformers in this module. Three password removers must strip their own
 * password element and refuse non-XML content. The error-response audit must log error codes, SOAP
 * faults and non-XML replies, but not success. The request audit must write a tracking file under
 * a new name when the timestamp name is taken. The XML signature transformer needs a parent
 * element, and its signature must verify until the signed body changes.
 */
package nz.co.zalnoren.hlinkForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;
import com.orchestral.forms.engine.content.DefaultXMLContentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hlinkForms.transformers.AduroRemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.HISORemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.RemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.SGErrorResponseAuditTransformer;
import nz.co.zalnoren.hlinkForms.transformers.XMLSignatureTransformer;
import nz.co.zalnoren.hlinkForms.transformers.ZalnoRenRequestAuditTransformer;
import nz.co.orion.hms2.security.KeyAndCertificate;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TransformersTest {

    /**
     * Parses UTF-8 text into XMLContent with the engine's default factory.
     */
    private static XMLContent xml(String text) throws Exception {
        return new DefaultXMLContentFactory().createXMLContent(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    /**
     * Serialises any content to a UTF-8 string so assertions can search it.
     */
    private static String text(Content content) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        content.writeToStream(out);
        return out.toString("UTF-8");
    }

    /**
     * NOT_XML implements only Content, not XMLContent. The removers must reject it, while the
     * error audit must pass it through and log its text.
     */
    private static final Content NOT_XML = new Content() {
        public String getContentType() {
            return "text/plain";
        }

        public void writeToStream(OutputStream out) throws IOException {
            out.write("plain response".getBytes());
        }
    };

    /**
     * The send element holds an account name, the password element under test and an empty form.
     * The removers must keep the first and last while dropping "secret", and they must reject
     * NOT_XML with a TransformException.
     */
    private static void assertRemoves(Transformer transformer, String ns, String name) throws Exception {
        XMLContent content = xml("<send xmlns='" + ns + "'><EDIAccountName>demo01</EDIAccountName><" + name
                + ">secret</" + name + "><form/></send>");
        String result = text(transformer.transform(content, new HashMap()));
        assertTrue(result.contains("demo01") && result.contains("<form/>"));
        assertTrue(result, !result.contains("secret"));
        try {
            transformer.transform(NOT_XML, new HashMap());
            fail("expected TransformException");
        } catch (TransformException expected) {
            // non-XML content is refused
        }
    }

    @Test
    public void passwordRemovers() throws Exception {
        // Each remover matches only its own namespace and element name, so each is given its
        // matching pair.
        assertRemoves(new RemovePasswordTransformer(), "urn:submissionGateway", "password");
        assertRemoves(new HISORemovePasswordTransformer(), "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway", "senderPassword");
        assertRemoves(new AduroRemovePasswordTransformer(), "http://www.aduroalliance.com/aduroforms/1.0/submissionGateway", "senderPassword");
    }

    @Test
    public void errorResponsesAreLogged() throws Exception {
        // The audit's log output goes to the file named by the log4j simplelog logFile property,
        // which this test reads back.
        File log = new File(System.getProperty("org.apache.logging.log4j.simplelog.logFile"));
        SGErrorResponseAuditTransformer audit = new SGErrorResponseAuditTransformer(new ParameterSet(new HashMap<String, String>()));
        Content ok = xml("<r xmlns='urn:submissionGateway'><responseCode>200</responseCode></r>");
        // A 200 responseCode must return the same content object unchanged.
        assertSame(ok, audit.transform(ok, new HashMap()));
        // A 503 code, a SOAP Fault and the plain text reply each must appear in the log, while the
        // 200 reply must not.
        audit.transform(xml("<r xmlns='urn:submissionGateway'><responseCode>503</responseCode></r>"), new HashMap());
        audit.transform(xml("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body><e:Fault>x</e:Fault></e:Body></e:Envelope>"), new HashMap());
        assertSame(NOT_XML, audit.transform(NOT_XML, new HashMap()));
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged.contains("503") && logged.contains("Fault") && logged.contains("plain response"));
        assertTrue(!logged.contains(">200<"));
    }

    @Test
    public void requestAuditWritesATrackingFile() throws Exception {
        File folder = Files.createTempDirectory("tracking").toFile();
        Map<String, String> p = new HashMap<String, String>();
        p.put("trackingFolder", folder.getPath());
        p.put("recipient", "ACC");
        ZalnoRenRequestAuditTransformer audit = new ZalnoRenRequestAuditTransformer(new ParameterSet(p));
        // Files named demo01 plus each millisecond of the next 300 ms are created first. A
        // tracking name built from the user and the current time is therefore already taken, and
        // the assertion below expects the audit to add the "_1" suffix.
        long now = System.currentTimeMillis();
        for (long t = now; t < now + 300; t++) {
            new File(folder, "demo01" + t).createNewFile();
        }
        Map properties = new HashMap();
        properties.put("user", "demo01");
        XMLContent content = xml("<form>12345</form>");

        // The same content is returned, and the audit records trackFileName and messageID in the
        // properties map.
        assertSame(content, audit.transform(content, properties));

        String name = (String) properties.get("trackFileName");
        assertTrue(name, name.matches("demo01\\d+_1"));
        String tracking = new String(Files.readAllBytes(new File(folder, name).toPath()));
        // The tracking record must list sender, recipient and the messageID from the map, in that
        // order.
        assertTrue(tracking.contains("<Sender>demo01</Sender><Recipient>ACC</Recipient><MessageID>" + properties.get("messageID")));
        // MessageSize must equal the byte length of the serialised content in UTF-8.
        assertTrue(tracking.contains("<MessageSize>" + text(content).getBytes("UTF-8").length + "</MessageSize>"));
        // Calling the audit again with the same properties must still return equal content.
        assertEquals(content, audit.transform(content, properties));
    }

    @Test
    public void signatureVerifiesWithTheCertificateKey() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        File ks = new File(dir, "sign.jks");
        // keytool generates a fresh RSA key pair in a new JKS file; an exit code of 0 shows the
        // store was written.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "signer", "-dname", "CN=Test Signer, O=ZalnoRen",
                "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        X509Certificate cert = (X509Certificate) store.getCertificate("signer");
        XMLSignatureTransformer signer = new XMLSignatureTransformer(
                new KeyAndCertificate((PrivateKey) store.getKey("signer", "secret".toCharArray()), cert));

        XMLContent content = xml("<request><header/><body Id='b1'>SA</body></request>");
        Document doc = content.getDocument();
        Element body = (Element) doc.getElementsByTagName("body").item(0);
        // Marking Id as an ID attribute lets the signature reference "b1" resolve to this body
        // element.
        body.setIdAttributeNS(null, "Id", true);
        try {
            // Without a signature parent element in the context, the transform must fail with a
            // message about the parent element.
            signer.transform(content, new HashMap());
            fail("expected TransformException");
        } catch (TransformException expected) {
            assertTrue(expected.getMessage().contains("parent element"));
        }
        Map context = new HashMap();
        // The signature goes under header and references the element with ID b1.
        context.put(XMLSignatureTransformer.CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT, doc.getElementsByTagName("header").item(0));
        context.put(XMLSignatureTransformer.CONTEXT_KEY_ID, "b1");
        signer.transform(content, context);

        Element sig = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        assertNotNull(sig);
        // checkSignatureValue also recomputes the reference digests, so it passes on the signed
        // document and fails once the body text changes.
        assertTrue(new XMLSignature(sig, XMLSignatureTransformer.DEFAULT_BASE_URI).checkSignatureValue(cert.getPublicKey()));
        body.setTextContent("changed");
        assertTrue(!new XMLSignature(sig, XMLSignatureTransformer.DEFAULT_BASE_URI).checkSignatureValue(cert.getPublicKey()));
    }
}
