/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.transformer.Transformer.
 */
package com.orchestral.forms.api.transformer;

import java.util.Map;

import com.orchestral.forms.api.Content;

public interface Transformer {

    Content transform(Content content, Map properties) throws TransformException;
}
