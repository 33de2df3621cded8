package nz.co.zalnoren.hlinkForms.transformers;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.XMLContentFactory;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.Parameter;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.configuration.RequiredParameter;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;
import com.orchestral.forms.engine.content.DefaultXMLContentFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import nz.co.orion.hms2.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This transformer generates an audit log for a request. The transformer doesn't affect the request object itself but does use it to
 * generate the log file. The audit log is stored in a XML file on local file system. The format of the file name is {sender}{timestamp}. Annotations are also added to the properties object.
 *
 */
public class ZalnoRenRequestAuditTransformer implements Transformer {

	public static final String TYPE_NAME = "ZalnoRenAuditLog"; 
	
	public static final RequiredParameter TRACKING_FOLDER_PROPERTY = new RequiredParameter("trackingFolder");
	public static final Parameter RECIPIENT_PROPERTY = new Parameter("recipient");
	
	
    private static final Logger logger = LogManager.getLogger(ZalnoRenRequestAuditTransformer.class);

    /**
     * SimpleDateFormat is not thread-safe, so every transform call formats under its lock.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    
    /** Folder to store the tracking file. */
    private final String trackingFolder;
	private final ParameterSet parameters;
	
	
	private final XMLContentFactory contentFactory;

	public static int flag;

	public ZalnoRenRequestAuditTransformer(ParameterSet parameters) throws ConfigurationException {
		this.parameters = parameters;
        trackingFolder = parameters.getProperty(TRACKING_FOLDER_PROPERTY);        
        contentFactory = new DefaultXMLContentFactory();
	}

	@Override
    public Content transform(Content content, Map properties) throws TransformException {
		// Non-XML content passes through with no audit file and no properties added.
		if (!(content instanceof XMLContent)) {
			// Doesn't make sense to attempt to process non XML content.
			return content;
		}

		XMLContent xmlContent = (XMLContent) content;

		try {
			// Create an XML file to hold the tracking information.
			XMLContent contentTag = contentFactory.createXMLContent();
			Document doc = contentTag.getDocument();
			Element root = doc.createElement("RequestTrackingHeader");
			doc.appendChild(root);
			Element messageTracking = doc.createElement("MessageTracking");			
			root.appendChild(messageTracking);

			// Create various tag in the XML document.
			String sender = (String) properties.get("user");
			if (sender != null) {
				appendTextElement(messageTracking, "Sender", sender);
				properties.put("sender", sender);
			}
			
			String recipient = parameters.getProperty(RECIPIENT_PROPERTY);
			
			if (recipient != null) {
				appendTextElement(messageTracking, "Recipient", recipient);
				properties.put("recipient", recipient);	
			}
			
			// The second-resolution timestamp serves as both message ID and send time, so two
			// requests in the same second share an ID.
			String timestamp;
			synchronized (timestampFormat) {
				timestamp = timestampFormat.format(new Date());
			}
			appendTextElement(messageTracking, "MessageID", timestamp);
			appendTextElement(messageTracking, "SendTimeStamp", timestamp);
			properties.put("messageID", timestamp);
			
			appendTextElement(messageTracking, "ApplicationType", "ZalnoRenForms");
			
			String formId = (String)properties.get("formId");
			if(formId != null) {
				appendTextElement(messageTracking, "MessageType", formId);
			}

			//determine content size
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			// The whole content is serialised into memory only to measure its size in bytes.
			content.writeToStream(ba);
			Element messageSize = doc.createElement("MessageSize");
			messageSize.appendChild(doc.createTextNode("" + ba.toByteArray().length));
			messageTracking.appendChild(messageSize);
			
			// Use an empty sender name in the file name when no user is known.
			if(null == sender) {
				// With no user known the file name is just the millisecond time, for example
				// "1700000000000".
				sender = "";
			}

			// Create the file to store the tracking information.
			File trackingFile = createAuditFile(sender);

			// Write the tracking information to the file.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(trackingFile));
			// If writing fails, the stream is not closed, because close is not in a finally block.
			contentTag.writeToStream(out);
			properties.put("trackFileName", trackingFile.getName());
			out.close();

			return content;

		} catch (FormsException fe) {
			throw new TransformException("Exception occurred when extracting MessageHeader element.", fe);
		} catch (IOException ioe) {
			throw new TransformException("IOException when writing audit log to file system.", ioe);
		}
    }

    private void appendTextElement(Element parent, String name, String text) {
		Document doc = parent.getOwnerDocument();
		Element child = doc.createElement(name);
		child.appendChild(doc.createTextNode(text));
		parent.appendChild(child);
	}
    
    private File createAuditFile(String sender) throws IOException {
		
    	// The file name is the sender plus the current millisecond time, for example
    	// "alice1700000000000".
    	String fileName = sender + System.currentTimeMillis();
		File currentFile = FileUtils.getFixedPath(trackingFolder, fileName);
		if ( !currentFile.exists() ) {
			return currentFile;
		}
		
		return uniqueFile(trackingFolder, fileName);
		
	}

    /**
     * Appends _1, _2 and so on until a free name is found, for example "alice1700000000000_1"; the
     * check and the later create are not atomic.
     */
    private File uniqueFile(String trackingFolder, String fileName) {
    	int uniqueNumber = 0;
    	File file = null;
    	do {
    		uniqueNumber = uniqueNumber + 1;
			file = FileUtils.getFixedPath(trackingFolder, fileName + '_' + uniqueNumber);
		} 
    	while (file.exists());
    	
		return file;
		
	}

}
