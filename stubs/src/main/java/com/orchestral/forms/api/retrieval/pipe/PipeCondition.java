/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.pipe.PipeCondition.
 */
package com.orchestral.forms.api.retrieval.pipe;

public interface PipeCondition {

    boolean holds(PipelineContext context) throws PipeException;
}
