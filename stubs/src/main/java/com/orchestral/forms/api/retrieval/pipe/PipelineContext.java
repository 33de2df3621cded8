/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.pipe.PipelineContext,
 * the form request and the properties that pipes hand on to each other.
 */
package com.orchestral.forms.api.retrieval.pipe;

import java.util.HashMap;
import java.util.Map;

public class PipelineContext {

    private final FormRequest formRequest;
    private final Map<String, String> properties = new HashMap<String, String>();

    public PipelineContext(FormRequest formRequest) {
        this.formRequest = formRequest;
    }

    public FormRequest getFormRequest() {
        return formRequest;
    }

    public String getContextProperty(String name) {
        return properties.get(name);
    }

    public void setContextProperty(String name, String value) {
        properties.put(name, value);
    }
}
