/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.configuration.RequiredParameter,
 * a parameter whose absence is a configuration error.
 */
package com.orchestral.forms.api.configuration;

public class RequiredParameter extends Parameter {

    public RequiredParameter(String name) {
        super(name);
    }
}
