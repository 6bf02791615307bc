/*
 * Builds error answers from a parsed error object or through the builder, and writes them back in
 * the same nested shape. The constructor is package-private, so outside this package fromJson and
 * the builder are the only ways to create one.
 */
package com.bellemex.wisper.messagetype.error;

import com.bellemex.wisper.messagetype.AbstractMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answer to the request with the given identifier (null when the request could not be
 * read): {"id", "error": {"domain", "code", "message"}}.
 */
public class RPCErrorMessage extends AbstractMessage {
    private final ErrorDomain domain;
    private final int code;
    private final String identifier;
    private final String message;

    RPCErrorMessage(ErrorDomain domain, int code, String identifier, String message) {
        this.domain = domain;
        this.code = code;
        this.identifier = identifier;
        this.message = message;
    }

    /**
     * An absent or unknown domain falls back to NATIVE. The name match is case-sensitive, so "rpc"
     * also maps to NATIVE. optInt gives 0 for a missing code.
     */
    public static RPCErrorMessage fromJson(String identifier, JSONObject error) {
        ErrorDomain domain = ErrorDomain.NATIVE;
        for (ErrorDomain value : ErrorDomain.values()) {
            if (value.name().equals(error.optString("domain"))) {
                domain = value;
            }
        }
        return new RPCErrorMessage(domain, error.optInt("code"), identifier, error.optString("message"));
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject error = new JSONObject();
        error.put("domain", domain.name());
        error.put("code", code);
        error.put("message", message);
        JSONObject json = new JSONObject();
        // A null identifier is written as explicit JSON null, so the "id" key is always present,
        // unlike in Request.
        json.put("id", identifier == null ? JSONObject.NULL : identifier);
        json.put("error", error);
        return json;
    }
}
