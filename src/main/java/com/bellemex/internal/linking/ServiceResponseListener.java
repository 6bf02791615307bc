/*
 * Receives the parsed link-service reply, which may be null.
 */
package com.bellemex.internal.linking;

import org.json.JSONObject;

public interface ServiceResponseListener {
    public void onResponse(JSONObject response);
}
