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
 * This transformer is used to remove the password from a submission gateway soap request. The content is expected to be XML. An exception is thrown if content is not XML.
 */
public class RemovePasswordTransformer implements Transformer {

	@Override
	public Content transform(Content content, Map properties) throws TransformException {

		Document doc;

		if (!(content instanceof XMLContent)) {
			throw new TransformException("XML content is expected for RemovePasswordTransformer.");
		}

		try {
			doc = ((XMLContent) content).getDocument();
		}
		catch (FormsException ex) {
			throw new TransformException("Error when getting Document from XML Content", ex);
		}

		// Only the first password element in the urn:submissionGateway namespace is removed.
		Element password = DOMUtils.getElementByTagNameNS(doc, "urn:submissionGateway", "password");
		
		if (password != null) {
			Node parent = password.getParentNode();
			// The content's own document is modified, so callers holding it see the password gone.
			parent.removeChild(password);
		}

		return content;
	}

}
