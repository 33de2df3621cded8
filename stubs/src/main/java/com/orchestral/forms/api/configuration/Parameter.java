/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.configuration.Parameter, a named
 * configuration value with an optional default.
 */
package com.orchestral.forms.api.configuration;

public class Parameter {

    private final String name;
    private final String defaultValue;

    public Parameter(String name) {
        this(name, null);
    }

    public Parameter(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
