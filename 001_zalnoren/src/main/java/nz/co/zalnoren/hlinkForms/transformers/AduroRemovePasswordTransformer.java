package nz.co.zalnoren.hlinkForms.transformers;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;

import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * This transformer is used to remove the sender password from Aduro soap request
 * The content is expected to be XML. An exception is thrown if content 
 * is not XML.
 */
public class AduroRemovePasswordTransformer implements Transformer {

	@Override
	public Content transform(Content content, Map properties) throws TransformException {
			
		Document doc;

		if (!(content instanceof XMLContent)) {
			throw new TransformException("XML content is expected for AduroRemovePasswordTransformer.");
		}
		
		try {
			doc = ((XMLContent)content).getDocument();
		} catch(FormsException ex) {
			throw new TransformException("Error when getting Document from XML Content", ex);
		}
		
		// Only the first senderPassword element in the Aduro gateway namespace is removed; content
		// without one is returned unchanged.
		Element password = DOMUtils.getElementByTagNameNS(doc, 
				"http://www.aduroalliance.com/aduroforms/1.0/submissionGateway", 
				"senderPassword");
		
		if (password != null) {
			Node parent = password.getParentNode();
			// The document is modified in place, so the same content object is returned with the
			// element gone.
			parent.removeChild(password);
		}

		return content;
	}
	

}
