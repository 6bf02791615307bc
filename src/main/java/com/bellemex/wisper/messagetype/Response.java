/*
 * Pairs a result with the identifier of the request it answers. The identifier is fixed at
 * construction, by the request or by the parser, while the result may be set later.
 */
package com.bellemex.wisper.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a request, carrying the request's identifier and a result.
 */
public class Response extends AbstractMessage {
    private final String identifier;
    private Object result;

    public Response(Request request) {
        this(request.getIdentifier());
    }

    Response(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", identifier);
        // A null result is written as JSON null, so the "result" member is always present.
        json.put("result", toJsonValue(result));
        return json;
    }
}
