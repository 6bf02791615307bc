/*
 * Holds an outgoing or parsed call and writes it as JSON with method, params and id. The response
 * block stays on the object and is never written out. createResponse copies the identifier so the
 * answer can be matched to this request.
 */
package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.controller.ResponseBlock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of a method on the other side. Its response block receives the answer.
 */
public class Request extends AbstractMessage {
    private String method;
    private Object[] params = new Object[0];
    private String identifier;
    private ResponseBlock responseBlock;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ResponseBlock getResponseBlock() {
        return responseBlock;
    }

    public void setResponseBlock(ResponseBlock responseBlock) {
        this.responseBlock = responseBlock;
    }

    public Response createResponse() {
        return new Response(this);
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("method", method);
        json.put("params", toJsonArray(params));
        // JSONObject.put with a null value removes the key, so a request without an identifier is
        // written with no "id" member.
        json.put("id", identifier);
        return json;
    }
}
