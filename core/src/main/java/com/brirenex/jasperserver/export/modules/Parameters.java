package com.brirenex.jasperserver.export.modules;

import java.util.HashMap;
import java.util.Map;

/**
 * The options an export or import runs with (name to value; a flag has no value).
 */
public class Parameters {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * A repeated name replaces its earlier value; returns this object for chaining.
     */
    public Parameters addParameter(String name, String value) {
        values.put(name, value);
        return this;
    }

    /**
     * Counts flags too, whose value is null, hence containsKey rather than a value check.
     */
    public boolean hasParameter(String name) {
        return values.containsKey(name);
    }

    public String getParameterValue(String name) {
        return values.get(name);
    }
}
