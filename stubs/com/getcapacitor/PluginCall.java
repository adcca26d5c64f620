/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer, its arguments and the way back
 * for its answer.
 */
package com.getcapacitor;

import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private final Bridge.Answer answer;

    PluginCall(JSObject data, Bridge.Answer answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String key) {
        return data.getString(key, null);
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public JSObject getObject(String key) throws JSONException {
        return data.getJSObject(key);
    }

    public void resolve(JSObject result) {
        answer.answer(true, result.toString());
    }

    public void resolve() {
        answer.answer(true, null);
    }

    public void reject(String message) {
        answer.answer(false, message);
    }
}
