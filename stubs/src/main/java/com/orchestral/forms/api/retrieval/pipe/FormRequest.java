/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.pipe.FormRequest, who
 * asked for which form in which session.
 */
package com.orchestral.forms.api.retrieval.pipe;

public class FormRequest {

    private final String username;
    private final String formId;
    private final String sessionId;

    public FormRequest(String username, String formId, String sessionId) {
        this.username = username;
        this.formId = formId;
        this.sessionId = sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getFormId() {
        return formId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
