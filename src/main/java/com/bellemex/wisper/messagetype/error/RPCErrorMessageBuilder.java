/*
 * Fixes domain and code at construction and adds identifier and message by chained calls. build
 * may run more than once, each time making a new message from the current values; unset fields
 * stay null.
 */
package com.bellemex.wisper.messagetype.error;

/**
 * Builds an error message of a domain and code.
 */
public class RPCErrorMessageBuilder {
    private final ErrorDomain domain;
    private final int code;
    private String identifier;
    private String message;

    public RPCErrorMessageBuilder(ErrorDomain domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    public RPCErrorMessageBuilder withId(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public RPCErrorMessageBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public RPCErrorMessage build() {
        return new RPCErrorMessage(domain, code, identifier, message);
    }
}
