/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.configuration.ParameterSet, the
 * configured values of a pipe, transformer or transport.
 */
package com.orchestral.forms.api.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParameterSet {

    private final Map<String, String> properties = new HashMap<String, String>();

    public ParameterSet(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    public Set<String> getPropertyKeys() {
        return properties.keySet();
    }

    /**
     * The configured value, else the parameter's default; a missing required parameter throws.
     */
    public String getProperty(Parameter parameter) throws ConfigurationException {
        String value = properties.get(parameter.getName());
        if (value != null) {
            return value;
        }
        if (parameter instanceof RequiredParameter) {
            throw new ConfigurationException("Missing required parameter: " + parameter.getName());
        }
        return parameter.getDefaultValue();
    }
}
