package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A message between the native and the remote side, one JSON object each:
 * a request {"method", "params", "id"}, a response {"id", "result"}, an error
 * {"id", "error": {"domain", "code", "message"}}, or an event {"method": "Class!" or "Class:!",
 * "params"} (an event has no id).
 */
public abstract class AbstractMessage {

    /**
     * Reads one message. Parameters and results come as Java values: objects as HashMap, arrays
     * as Object[], JSON null as null.
     */
    public static AbstractMessage parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        String id = object.has("id") && !object.isNull("id") ? object.get("id").toString() : null;
        if (object.has("method")) {
            String method = object.getString("method");
            JSONArray params = object.optJSONArray("params");
            Object[] values = params == null ? new Object[0] : (Object[]) toJavaValue(params);
            if (method.endsWith("!")) {
                return Event.fromParams(method, values);
            }
            Request request = new Request();
            request.setMethod(method);
            request.setParams(values);
            request.setIdentifier(id);
            return request;
        }
        if (object.has("error")) {
            JSONObject error = object.getJSONObject("error");
            return RPCErrorMessage.fromJson(id, error);
        }
        if (id == null) {
            throw new JSONException("Neither a request, an event nor a reply: " + json);
        }
        Response response = new Response(id);
        response.setResult(toJavaValue(object.opt("result")));
        return response;
    }

    /**
     * JSON object to HashMap, array to Object[], JSON null to null; other values unchanged.
     */
    protected static Object toJavaValue(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toJavaValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] values = new Object[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toJavaValue(array.get(i));
            }
            return values;
        }
        return value;
    }

    /**
     * Java value to JSON: maps, collections, arrays and messages nested as JSON, null as JSON null,
     * other objects as their string. A map entry with a null key is left out.
     */
    protected static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof AbstractMessage) {
            return ((AbstractMessage) value).toJson();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null) {
                    object.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        return value.toString();
    }

    protected static JSONArray toJsonArray(Object... values) throws JSONException {
        return (JSONArray) toJsonValue(values);
    }

    protected abstract JSONObject toJson() throws JSONException;

    public String toJsonString() throws JSONException {
        return toJson().toString();
    }
}
