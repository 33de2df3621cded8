/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.pipe.Pipe, one step of
 * the form retrieval pipeline.
 */
package com.orchestral.forms.api.retrieval.pipe;

import com.orchestral.forms.api.retrieval.Form;

public interface Pipe {

    Form execute(PipelineContext context, Form form) throws PipeException, InterruptedException;
}
