/*
 * Turns event params into an Event and back. The parser hands the params array to fromParams,
 * which picks the instance or class layout by the method's suffix. toJson rebuilds the same array
 * layout with the same suffix test. isInstanceEvent reads the stored method name on each call, so
 * the layout written follows whatever setMethodName last set.
 */
package com.bellemex.wisper.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-way notice that a value named name changed. The method is "Class:!" for an instance
 * event, with params [instance identifier, name, value], or "Class!" for a class event, with
 * params [name, value].
 */
public class Event extends AbstractMessage {
    private static final String INSTANCE_EVENT_SUFFIX = ":!";
    private String methodName;
    private String instanceIdentifier;
    private String name;
    private Object value;

    public Event() {
    }

    public Event(String methodName, String instanceIdentifier, String name, Object value) {
        this.methodName = methodName;
        this.instanceIdentifier = instanceIdentifier;
        this.name = name;
        this.value = value;
    }

    /**
     * Missing params become null rather than failing: for "Game:!" with params ["g1", "score"] the
     * event gets instance "g1", name "score" and value null. A non-string in the identifier or
     * name slot throws ClassCastException.
     */
    static Event fromParams(String methodName, Object[] params) {
        if (methodName.endsWith(INSTANCE_EVENT_SUFFIX)) {
            return new Event(methodName, (String) param(params, 0), (String) param(params, 1), param(params, 2));
        }
        return new Event(methodName, null, (String) param(params, 0), param(params, 1));
    }

    private static Object param(Object[] params, int index) {
        return index < params.length ? params[index] : null;
    }

    /**
     * Needs a method name set first, as the no-argument constructor leaves it null; toJson depends
     * on this test too.
     */
    public boolean isInstanceEvent() {
        return methodName.endsWith(INSTANCE_EVENT_SUFFIX);
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("method", methodName);
        json.put("params", isInstanceEvent() ? toJsonArray(instanceIdentifier, name, value) : toJsonArray(name, value));
        return json;
    }
}
