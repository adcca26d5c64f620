/*
 * Holds the four Android biometric prompt texts read from a JSON options object, and writes them
 * back out as JSON.
 */
package com.lanvaria.IdentityVault;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptConfig {
    public String androidBiometricsNegativeButtonText;
    public String androidBiometricsPromptDescription;
    public String androidBiometricsPromptSubtitle;
    public String androidBiometricsPromptTitle;

    public PromptConfig(JSONObject promptConfigOptions) throws JSONException {
        // optString returns the given default when a key is missing, here "Cancel" and "Please
        // Authenticate"; the two calls without a default give an empty string instead.
        androidBiometricsNegativeButtonText = promptConfigOptions.optString("androidBiometricsNegativeButtonText", "Cancel");
        androidBiometricsPromptDescription = promptConfigOptions.optString("androidBiometricsPromptDescription");
        androidBiometricsPromptSubtitle = promptConfigOptions.optString("androidBiometricsPromptSubtitle");
        androidBiometricsPromptTitle = promptConfigOptions.optString("androidBiometricsPromptTitle", "Please Authenticate");
    }

    public JSONObject toJSONObject() throws DeviceError {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("androidBiometricsNegativeButtonText", androidBiometricsNegativeButtonText);
            json.putOpt("androidBiometricsPromptDescription", androidBiometricsPromptDescription);
            json.putOpt("androidBiometricsPromptSubtitle", androidBiometricsPromptSubtitle);
            json.putOpt("androidBiometricsPromptTitle", androidBiometricsPromptTitle);
            return json;
        } catch (JSONException e) {
            // putOpt skips null fields, and any JSONException is rethrown as a DeviceError
            // carrying its message.
            throw new DeviceError(e.getLocalizedMessage());
        }
    }
}
