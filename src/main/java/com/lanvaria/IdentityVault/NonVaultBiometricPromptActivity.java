/*
 * Runs a biometric prompt as an activity of its own and hands the outcome back to the starter
 * through the activity result. onCreate parses the prompt texts, builds the prompt on the main
 * executor and starts authentication at once. A parse failure, the negative button and an
 * authentication error each end in finishWithError, so a starter sees only RESULT_OK from success
 * or RESULT_CANCELED with an error JSON.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the system biometric prompt with the texts of the "promptConfig" extra and finishes with
 * RESULT_OK on success, or RESULT_CANCELED and the DeviceError JSON in "errorJson" otherwise. A
 * lockout also marks the Device as locked out of biometrics.
 */
public class NonVaultBiometricPromptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromptConfig config;
        try {
            // A string that is not a JSON object ends the activity through finishWithError before
            // any prompt is built.
            config = new PromptConfig(new JSONObject(getIntent().getStringExtra("promptConfig")));
        } catch (JSONException e) {
            finishWithError(new DeviceError(e.getLocalizedMessage()));
            return;
        }

        // The main executor runs the button and authentication callbacks on the UI thread, where
        // setResult and finish are called.
        Executor executor = getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                .setTitle(config.androidBiometricsPromptTitle)
                .setSubtitle(config.androidBiometricsPromptSubtitle)
                .setDescription(config.androidBiometricsPromptDescription)
                .setNegativeButton(config.androidBiometricsNegativeButtonText, executor,
                        (dialog, which) -> finishWithError(new DeviceError(config.androidBiometricsNegativeButtonText)))
                .build();
        // The CancellationSignal is not kept, so nothing here cancels the prompt once it is
        // showing.
        prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Both temporary and permanent lockout mark the Device. Other errors, such as a
                // user cancel, leave the mark as it was, as DevicePluginTest checks.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                    Device.getInstance().setBiometricsLock();
                }
                // String.valueOf turns a null errString into the text "null" instead of throwing.
                finishWithError(new DeviceError(String.valueOf(errString)));
            }
        });
    }

    private void finishWithError(DeviceError error) {
        // The error goes back as a JSON string in "errorJson", because an Intent extra carries
        // plain values and not the DeviceError object.
        setResult(RESULT_CANCELED, new Intent().putExtra("errorJson", DeviceErrors.toJSON(error).toString()));
        finish();
    }
}
