/*
 * Collects the four event fields through chained setters and appends the event suffix only at
 * build time, so the method name given is the bare class map name. Building does not reset the
 * fields, so one builder can produce several events.
 */
package com.bellemex.wisper.messagetype;

/**
 * Builds an event from a class map name: buildInstanceEvent gives "mapName:!",
 * buildStaticEvent gives "mapName!".
 */
public class RPCEventBuilder {
    private String methodName;
    private String instanceIdentifier;
    private String name;
    private Object value;

    public RPCEventBuilder withMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public RPCEventBuilder withInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
        return this;
    }

    public RPCEventBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public RPCEventBuilder withValue(Object value) {
        this.value = value;
        return this;
    }

    public Event buildInstanceEvent() {
        return new Event(methodName + ":!", instanceIdentifier, name, value);
    }

    public Event buildStaticEvent() {
        // Any instance identifier set earlier is dropped here.
        return new Event(methodName + "!", null, name, value);
    }
}
