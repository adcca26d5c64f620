package com.lanvaria.IdentityVault;

import java.util.HashMap;

import org.json.JSONObject;

public class VaultErrors {
    /**
     * The error's code and message, beside the entries of its extra map.
     */
    public static JSONObject toJSON(VaultError error) {
        HashMap<String, Object> json = new HashMap<>();
        if (error.extra != null) {
            // Extra goes in first, so code and message always win over extra keys of the same
            // name.
            json.putAll(error.extra);
        }
        json.put("code", error.getErrorCode());
        json.put("message", error.getMessage());
        return new JSONObject(json);
    }
}
