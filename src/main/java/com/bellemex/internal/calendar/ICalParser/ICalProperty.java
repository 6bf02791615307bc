/*
 * Holds one parsed property line: the name it was looked up by, its value text and its parameter
 * map, as built by ICalParser.getValue.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Map;

public class ICalProperty {
    private final String name;
    private final Map<String, String> params;
    private final String value;

    public ICalProperty(String name, String value, Map<String, String> params) {
        this.name = name;
        this.value = value;
        // An empty parameter map is stored as null, so getParams returns null rather than an empty
        // map when a line has no parameters.
        if (!params.isEmpty()) {
            this.params = params;
        } else {
            this.params = null;
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getValue() {
        return value;
    }


}
