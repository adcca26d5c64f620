/*
 * Converts a DeviceError into the JSON object the web layer receives, carrying only its message.
 */
package com.lanvaria.IdentityVault;

import java.util.HashMap;

import org.json.JSONObject;

public class DeviceErrors {
    public static JSONObject toJSON(DeviceError error) {
        HashMap<String, Object> json = new HashMap<>();
        json.put("message", error.getMessage());
        return new JSONObject(json);
    }
}
