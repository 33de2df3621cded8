/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.Form, a form being
 * retrieved.
 */
package com.orchestral.forms.api.retrieval;

import com.orchestral.forms.api.Content;

public class Form {

    private final Content content;

    public Form(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }
}
