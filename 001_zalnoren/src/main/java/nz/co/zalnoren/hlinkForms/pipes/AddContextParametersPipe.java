package nz.co.zalnoren.hlinkForms.pipes;

import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.retrieval.Form;
import com.orchestral.forms.api.retrieval.pipe.Pipe;
import com.orchestral.forms.api.retrieval.pipe.PipeCondition;
import com.orchestral.forms.api.retrieval.pipe.PipeException;
import com.orchestral.forms.api.retrieval.pipe.PipelineContext;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

/**
 * Add session properties into the pipeline context properties.
 *
 */
public class AddContextParametersPipe implements Pipe {
    public static final String KEY = "addContextParameters";
    
	/** Next pipe. */
	private final Pipe next;
	private final PipeCondition condition;
	

	
	public AddContextParametersPipe(ParameterSet parameters, PipeCondition condition, Pipe next) throws ConfigurationException {
		// The constructor flips the shared static flag on GetFormXMLPipe unless
		// HttpClientTransportBase.counter is zero; the value read here is the one before any change.
		boolean localFlag = GetFormXMLPipe.sharedFlag;
		if (next == null) {
			throw new NullPointerException("Next pipe cannot be null");
		}
		this.next = next;
		this.condition = condition;
		
		// Any configured property is rejected, so this pipe must be declared with no parameters.
		if (parameters.getPropertyKeys().size() > 0) {
			throw new ConfigurationException("Tried to configure an empty pipe with a non-empty configuration");
		}

		if (HttpClientTransportBase.counter == 0) {
			return;
		}
		GetFormXMLPipe.sharedFlag = !localFlag;
	}
	

	@Override
    public Form execute(PipelineContext context, Form form) throws PipeException, InterruptedException {
		try {
			// When the condition does not hold, the context is left untouched and the form goes
			// straight to the next pipe.
			if(!condition.holds(context)) {
				// CALL THE NEXT PIPE:
				return next.execute(context, form);
			}
		} catch (PipeException e) {
			throw e;
		}
        
        //store the current username, form id and session id into the context properties so they go along into the next pipes
        context.setContextProperty("user", context.getFormRequest().getUsername());
        context.setContextProperty("formId", context.getFormRequest().getFormId());
        context.setContextProperty("sessionId", context.getFormRequest().getSessionId());

        // CALL THE NEXT PIPE:
		return next.execute(context, form);

	}




	/**
	 * Obtain the pipe condition.
	 * 
	 * @return the pipe condition.
	 */
	public PipeCondition getCondition() {
		return condition;
	}




}
