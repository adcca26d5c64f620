/*
 * Stand-in for Capacitor's JSObject: a JSONObject with the lenient getters that the plugins call.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        return new JSObject(obj.toString());
    }

    /** The string under the key, or the default when there is none or it is not a string. */
    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The object under the key, or null when there is none. */
    public JSObject getJSObject(String key) throws JSONException {
        JSONObject value = optJSONObject(key);
        return value == null ? null : fromJSONObject(value);
    }
}
