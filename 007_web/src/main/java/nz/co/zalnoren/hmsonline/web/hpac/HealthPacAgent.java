/*
 * Delivers Special Authority requests over HTTP or HTTPS as a DeliveryAgent. The constructor reads
 * the settings and, only when signing is required, loads the signing key from a key store.
 * openConnection must run before send, because it builds the pooled HttpClient and records the
 * session id that goes into every tracking header. send validates the request, picks a template
 * and path by the REQUEST_TYPE attribute, then composes and optionally signs the SOAP document and
 * posts it. It turns the HL7Message text of the reply into a new message with a base64 body.
 * destroy shuts the connection pool down.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import com.orchestral.forms.engine.content.DefaultXMLContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.zalnoren.hlinkForms.transformers.XMLSignatureTransformer;
import nz.co.zalnoren.hlinkForms.transports.HttpsSocketFactory;
import nz.co.zalnoren.hmsonline.config.HealthPacAgentSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.config.OnlineProfileConstants;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.config.RequestComposerSettings;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryAgent;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.OnlineMessageProcessor;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.tracking.MessageTracking;
import nz.co.zalnoren.hmsonline.web.tracking.RequestTrackingHeader;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.UserProfile;
import nz.co.orion.hms2.exception.ProcessingException;
import nz.co.orion.hms2.messaging.MessageSpec;
import nz.co.orion.hms2.security.KeyAndCertificate;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends Special Authority requests to the HealthPac web service: the HL7 message goes into the SA
 * SOAP template that the request type picks, with the tracking header, signed when configured, and
 * the HL7 reply comes back base64 in the message body.
 */
public class HealthPacAgent implements DeliveryAgent {

    private static final Log LOG = LogFactory.getLog(HealthPacAgent.class);

    public static final String SESSION_KEY = "HealthPacAgent";

    /** Namespace of the SA request and reply elements. */
    public static final String SA_NS = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";

    /**
     * SOAP 1.1 envelope namespace. composeRequest looks up the Header and Body elements only under
     * it, so templates must use SOAP 1.1 envelopes.
     */
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HealthPacAgentSettings settings;
    private final RequestComposerSettings composerSettings;
    /**
     * Every send validates through this one processor before any template is read.
     */
    private final OnlineMessageProcessor processor = new OnlineMessageProcessor(new MessageSpec());
    /**
     * Null when signing is off. The sign setting is read once at construction, so a change to it
     * needs a new agent.
     */
    private final XMLSignatureTransformer signer;
    /**
     * connectionManager, httpClient and sessionId are set only by openConnection, and send relies
     * on all three.
     */
    private MultiThreadedHttpConnectionManager connectionManager;
    private HttpClient httpClient;
    private String sessionId;

    public HealthPacAgent() throws GeneralSecurityException, IOException {
        settings = QuantumConfig.getInstance().getHealthPacAgentSettings();
        composerSettings = new RequestComposerSettings();
        // The key store is opened only when signing is required, so a missing or unreadable key
        // store fails construction only in that case.
        signer = composerSettings.getSignRequired() ? new XMLSignatureTransformer(loadSigningKey()) : null;
    }

    /**
     * The signer's key and certificate from hpac.sa.ws-security.keystoreFile (under certs).
     */
    private static KeyAndCertificate loadSigningKey() throws GeneralSecurityException, IOException {
        OnlineProfile profile = OnlineProfile.getInstance();
        String file = Environment.resolvePath(Environment.CERTS_DIR,
                profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_KEYSTORE_FILE));
        // The key store password is also the password of the key entry at getKey.
        char[] pass = profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_KEYSTORE_PASS).toCharArray();
        String alias = profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_SIGNER);
        // getDefaultType follows the JVM's keystore.type security property, so the file must be of
        // that type.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(FileUtils.getFixedPath(file))) {
            store.load(in, pass);
        }
        // getKey returns null when the alias is absent or is not a key entry. That case is
        // reported here, naming the alias and the file, rather than failing later during signing.
        PrivateKey key = (PrivateKey) store.getKey(alias, pass);
        if (key == null) {
            throw new GeneralSecurityException("No signing key " + alias + " in " + file);
        }
        return new KeyAndCertificate(key, (X509Certificate) store.getCertificate(alias));
    }

    public void openConnection(UserProfile userProfile, String sessionId) throws ConfigurationException, DeliveryException {
        // A missing host is refused before any field changes, so an earlier session id and client
        // stay as they were.
        if (settings.getHost() == null) {
            throw new ConfigurationException("client.hpac.sa.host is not configured.");
        }
        this.sessionId = sessionId;
        // Each call builds a new pool and client, with the connection timeout for establishing
        // connections and the SO timeout for waiting on data.
        connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setConnectionTimeout(settings.getConnectionTimeout());
        connectionManager.getParams().setSoTimeout(settings.getSoTimeout());
        httpClient = new HttpClient(connectionManager);
        if (settings.getProxyHost() != null) {
            httpClient.getHostConfiguration().setProxy(settings.getProxyHost(), settings.getProxyPort());
        }
        // Over https the client key store is the key material and the client trust store the trust.
        if ("https".equalsIgnoreCase(settings.getScheme())) {
            try {
                HttpsSocketFactory sockets = new HttpsSocketFactory(
                        HttpsSocketFactory.load(settings.getKeystoreFile(), null, settings.getKeyStorePass()), settings.getKeyStorePass(),
                        HttpsSocketFactory.load(settings.getTrustStoreFile(), null, settings.getTrustStorePass()),
                        settings.getVerifyHostname(), null);
                // Setting the host here binds the client to it with the custom socket protocol, so
                // send posts only the path. Over plain http no host is set, so send posts the full
                // URL instead.
                httpClient.getHostConfiguration().setHost(settings.getHost(), settings.getPort(), sockets.protocol());
            } catch (GeneralSecurityException | IOException e) {
                throw new ConfigurationException("Cannot read the client key store or trust store.", e);
            }
        }
    }

    public String getSessionKey() {
        return SESSION_KEY;
    }

    public void destroy(UserProfile userProfile) throws UnableToDestroyException {
        // Only the pool is shut down, so openConnection has to run again before another send.
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
    }

    public ZalnorenOnlineMessage send(ZalnorenOnlineMessage request, UserProfile userProfile)
            throws RequestProcessingException, DeliveryException, ResponseProcessingException {
        try {
            // Validation comes first, so an invalid message fails as a request error before any
            // template is read or any connection is made.
            processor.validate(request);
        } catch (ProcessingException e) {
            throw new RequestProcessingException(e.getMessage(), e);
        }
        Map attrs = request.getAttributes();
        // REQUEST_TYPE picks both the template and the path. application uses the application
        // path, while the two enquiry types share the enquiry path and differ only in template.
        // Any other value, null included, is refused.
        String requestType = (String) attrs.get("REQUEST_TYPE");
        String template;
        String path;
        if ("application".equals(requestType)) {
            template = composerSettings.getApplicationTemplate();
            path = settings.getApplicationRequestPath();
        } else if ("enquiryHistory".equals(requestType)) {
            template = composerSettings.getEnquiryHistoryTemplate();
            path = settings.getEnquiryRequestPath();
        } else if ("enquiryReminder".equals(requestType)) {
            template = composerSettings.getEnquiryReminderTemplate();
            path = settings.getEnquiryRequestPath();
        } else {
            throw new RequestProcessingException("Not a Special Authority application or enquiry: "
                    + request.getZalnorenMessage().getMessageType().getEvent());
        }

        byte[] soap = composeRequest(template, request);
        String url = settings.getScheme() + "://" + settings.getHost()
                + (settings.getPort() > 0 ? ":" + settings.getPort() : "") + path;
        byte[] reply;
        PostMethod post = new PostMethod(httpClient.getHostConfiguration().getHost() == null ? url : path);
        try {
            // The SOAPAction header is the SA namespace, a slash and the request type, in double
            // quotes, e.g. "…/xsd/application".
            post.setRequestHeader("SOAPAction", "\"" + SA_NS + "/" + requestType + "\"");
            post.setRequestEntity(new ByteArrayRequestEntity(soap, "text/xml; charset=utf-8"));
            int status = httpClient.executeMethod(post);
            // The body is read before the status check, so the text of a non-200 answer can go
            // into the exception.
            reply = post.getResponseBody();
            if (status != 200) {
                throw new ResponseProcessingException("HealthPac answered HTTP " + status + ": " + new String(reply));
            }
        } catch (IOException e) {
            throw new DeliveryException("Error occurred when sending the request to " + url, e);
        } finally {
            // The connection returns to the pool whether the post succeeds, throws an IOException
            // or fails on its status.
            post.releaseConnection();
        }
        // The reply is parsed only after a 200 status.
        return createResponse(request, readHL7(reply));
    }

    /**
     * Parses a fresh copy of the template on every call and returns it serialized. The steps run
     * in order: HL7 text, then tracking, then signature. That way the signature covers the final
     * body and sits in the header next to the tracking data.
     */
    private byte[] composeRequest(String template, ZalnorenOnlineMessage request) throws RequestProcessingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required, because getElementsByTagNameNS finds nothing in a
            // document parsed without it.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(FileUtils.getFixedPath(template));
            NodeList hl7 = doc.getElementsByTagNameNS(SA_NS, "HL7Message");
            if (hl7.getLength() == 0) {
                throw new RequestProcessingException("The template " + template + " has no HL7Message element.");
            }
            // The decoded body goes in as text, so the DOM escapes any markup characters. Only the
            // first HL7Message element is filled.
            hl7.item(0).setTextContent(new String(request.getZalnorenMessage().getDecodedMessageBody(), "UTF-8"));

            Element header = (Element) doc.getElementsByTagNameNS(SOAP_ENV_NS, "Header").item(0);
            Element body = (Element) doc.getElementsByTagNameNS(SOAP_ENV_NS, "Body").item(0);
            RequestTrackingHeader tracking = new RequestTrackingHeader(createTracking(request));
            // The tracking data goes in the header as an element or as a comment; any other
            // tracking type adds nothing.
            if (composerSettings.getTrackingTypeShort() == RequestComposerSettings.TRACKING_HEADER) {
                header.appendChild(tracking.createDOMElement(doc));
            } else if (composerSettings.getTrackingTypeShort() == RequestComposerSettings.TRACKING_COMMENT) {
                String comment = tracking.toXMLString();
                // The four and three characters cut off match the lengths of the comment
                // delimiters <!-- and -->, which createComment adds itself.
                header.appendChild(doc.createComment(comment.substring(4, comment.length() - 3)));
            }
            if (signer != null) {
                // Declaring Id as an ID attribute lets the signature's reference to the Body
                // resolve. setIdAttributeNS throws a DOMException when the Body has no Id
                // attribute, and that ends up as a RequestProcessingException.
                body.setIdAttributeNS(null, "Id", true);
                Map context = new HashMap();
                // The signature is placed under the Header and references the Body by its Id
                // value.
                context.put(XMLSignatureTransformer.CONTEXT_KEY_SIGNATURE_PARENT_ELEMENT, header);
                context.put(XMLSignatureTransformer.CONTEXT_KEY_ID, body.getAttribute("Id"));
                signer.transform(new DefaultXMLContent(doc), context);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DefaultXMLContent(doc).writeToStream(out);
            return out.toByteArray();
        } catch (RequestProcessingException e) {
            // Rethrown as is, so the missing-element message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RequestProcessingException("Error occurred when composing the SA request from " + template, e);
        }
    }

    /**
     * The request attributes must hold messageSize as an Integer, since it is unboxed. The other
     * attributes are copied as strings, and the session id comes from openConnection.
     */
    private MessageTracking createTracking(ZalnorenOnlineMessage request) {
        Map attrs = request.getAttributes();
        MessageTracking tracking = new MessageTracking();
        tracking.setSender((String) attrs.get("sender"));
        tracking.setRecipient((String) attrs.get("recipient"));
        tracking.setMessageID((String) attrs.get("messageID"));
        tracking.setSendTimeStamp((String) attrs.get("timeStamp"));
        tracking.setApplicationType("SPECAUTH");
        tracking.setMessageType((String) attrs.get("messageType"));
        tracking.setMessageSize(((Integer) attrs.get("messageSize")).intValue());
        tracking.setSessionID(sessionId);
        tracking.setReplyTo(request.getZalnorenMessage().getSender().getReplyTo());
        return tracking;
    }

    /**
     * Parses the reply with namespaces on and returns the text of its first HL7Message element.
     */
    private static String readHL7(byte[] reply) throws ResponseProcessingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
            NodeList hl7 = doc.getElementsByTagNameNS(SA_NS, "HL7Message");
            // A reply counts only if that text starts with the MSH segment header "MSH|", so an
            // empty element or a reply without the element is refused.
            if (hl7.getLength() == 0 || !hl7.item(0).getTextContent().startsWith("MSH|")) {
                throw new ResponseProcessingException("No HL7 message in the HealthPac reply.");
            }
            return hl7.item(0).getTextContent();
        } catch (ResponseProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseProcessingException("The HealthPac reply is not XML.", e);
        }
    }

    private static ZalnorenOnlineMessage createResponse(ZalnorenOnlineMessage request, String hl7) throws ResponseProcessingException {
        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
        ZalnorenMessage message = new ZalnorenMessage();
        Sender sender = new Sender();
        sender.setEDIAccount("HEALTHPAC");
        message.setSender(sender);
        message.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());
        // Only the first line is split on '|', and the -1 limit keeps empty fields. In MSH the
        // separator itself is field 1, so index 9 is MSH-10, the message control id. Example:
        // MSH|^~\&|A|B|C|D|T||RSP|123|P gives msh[9] = 123. A shorter segment gives a null id.
        String[] msh = hl7.split("[\r\n]")[0].split("\\|", -1);
        message.setMessageID(msh.length > 9 ? msh[9] : null);
        try {
            message.setMessageBody(Base64.getEncoder().encodeToString(hl7.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new ResponseProcessingException("Cannot encode the HL7 reply.", e);
        }
        Response r = new Response();
        // The Response carries the request's message id, while the message's own id comes from the
        // reply. Code 200 is set because any other status has already thrown.
        r.setMessageID(request.getZalnorenMessage().getMessageID());
        r.setResponseCode("200");
        message.setResponse(r);
        response.setZalnorenMessage(message);
        LOG.debug("HealthPac replied to " + r.getMessageID());
        return response;
    }
}
