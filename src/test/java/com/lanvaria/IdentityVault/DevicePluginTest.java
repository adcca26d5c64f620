/*
 * Drives DevicePlugin's actions through AndroidHost.call, which takes an action name and a JSON
 * array of arguments and answers with text such as "resolved true" or "rejected {"message":...}".
 * Device state comes from setDevice and from Robolectric's package-manager and biometric-prompt
 * shadows. Broadcasts reach their receivers only after ShadowLooper.idleMainLooper, so each
 * broadcast is followed by that call before the next assertion. The prompt tests act for the user
 * through android.sensor, a callback that reads and answers the current prompt.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;

import com.syrivik.nexus.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

/** DevicePlugin's actions, sent through the bridge, on device states set through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    /**
     * Each test gets its own host, because JUnit builds a new instance of the class for every
     * test.
     */
    private final AndroidHost android = new AndroidHost();
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The reply is the whole outcome text, so assertions compare both the "resolved"/"rejected"
     * word and the payload.
     */
    private String call(String action, String args) {
        return android.call("DevicePlugin", action, args);
    }

    /**
     * Static so DeviceSecurityVaultTest can pick the device security in the same way. It sets the
     * host's biometric and passcode state and the fingerprint system feature together, so the two
     * never disagree.
     */
    static void setDevice(boolean biometrics, boolean passcode) {
        AndroidHost.setDeviceSecurity(biometrics, passcode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, biometrics);
    }

    @Test
    public void deviceQueriesAnswerWhatTheDeviceReports() {
        setDevice(true, true);
        // The hardware-keystore feature is what the hasSecureHardware answers follow, true here
        // and false below.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, true);
        assertEquals("resolved true", call("isBiometricsSupported", "[]"));
        assertEquals("resolved true", call("isBiometricsEnabled", "[]"));
        assertEquals("resolved granted", call("isBiometricsAllowed", "[]"));
        assertEquals("resolved [\"fingerprint\"]", call("getAvailableHardware", "[]"));
        assertEquals("resolved strong", call("getBiometricStrengthLevel", "[]"));
        assertEquals("resolved true", call("hasSecureHardware", "[]"));
        assertEquals("resolved true", call("isSystemPasscodeSet", "[]"));

        // With neither biometrics nor a passcode, getAvailableHardware resolves an empty array and
        // the strength level becomes "none".
        setDevice(false, false);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, false);
        assertEquals("resolved false", call("isBiometricsSupported", "[]"));
        assertEquals("resolved false", call("isBiometricsEnabled", "[]"));
        assertEquals("resolved []", call("getAvailableHardware", "[]"));
        assertEquals("resolved none", call("getBiometricStrengthLevel", "[]"));
        assertEquals("resolved false", call("hasSecureHardware", "[]"));
        assertEquals("resolved false", call("isSystemPasscodeSet", "[]"));
    }

    @Test
    public void privacyScreenCoversTheAppInRecentsOnlyWhileEnabled() {
        // The first argument is the "enabled" flag that the rejections below name.
        assertEquals("resolved null", call("setHideScreenOnBackground", "[true, false]"));
        assertEquals("resolved true", call("isHideScreenOnBackgroundEnabled", "[]"));
        // Backgrounding alone secures the window. The cover itself appears only after the recents
        // broadcast.
        android.background();
        assertTrue(android.isWindowSecure());
        // The CLOSE_SYSTEM_DIALOGS reason "recentapps" is the signal that shows the privacy
        // screen.
        application.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "recentapps"));
        ShadowLooper.idleMainLooper();
        assertTrue(android.isPrivacyScreenShown());
        // Coming back to the foreground removes both the cover and the secure flag.
        android.foreground();
        assertFalse(android.isPrivacyScreenShown());
        assertFalse(android.isWindowSecure());

        assertEquals("rejected {\"message\":\"could not parse boolean value for 'enabled'\"}", call("setHideScreenOnBackground", "[\"yes\", false]"));
        // A missing second argument is rejected with the same message as a non-boolean first one.
        assertEquals("rejected {\"message\":\"could not parse boolean value for 'enabled'\"}", call("setHideScreenOnBackground", "[true]"));
        assertEquals("resolved null", call("setHideScreenOnBackground", "[false, false]"));
        assertEquals("resolved false", call("isHideScreenOnBackgroundEnabled", "[]"));
        android.background();
        // Once the feature is disabled, neither backgrounding nor a close-dialogs broadcast
        // secures the window or shows the cover.
        application.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertFalse(android.isWindowSecure());
        assertFalse(android.isPrivacyScreenShown());
    }

    @Test
    public void biometricPromptResolvesOnSuccessAndRejectsOtherwise() {
        // Checks that the config's title and negative-button text reach the prompt, then succeeds,
        // which resolves null.
        android.sensor = () -> {
            assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
            assertEquals("Not now", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        };
        assertEquals("resolved null", call("showBiometricPrompt", "[{\"androidBiometricsPromptTitle\": \"Sign in\", \"androidBiometricsNegativeButtonText\": \"Not now\"}]"));

        android.sensor = () -> {
            // With an empty config the prompt falls back to the title "Please Authenticate".
            assertEquals("Please Authenticate", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled by user");
        };
        assertEquals("rejected {\"message\":\"Canceled by user\"}", call("showBiometricPrompt", "[{}]"));
        // A user cancel rejects with the system's message but does not lock out biometrics.
        assertEquals("resolved false", call("isLockedOutOfBiometrics", "[]"));

        android.sensor = () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("rejected {\"message\":\"Too many attempts\"}", call("showBiometricPrompt", "[{}]"));
        assertEquals("resolved true", call("isLockedOutOfBiometrics", "[]"));
        // The lockout-reset broadcast, once delivered by idling the looper, clears the mark set by
        // the lockout error.
        application.sendBroadcast(new Intent("com.android.server.fingerprint.ACTION_LOCKOUT_RESET"));
        ShadowLooper.idleMainLooper();
        assertEquals("resolved false", call("isLockedOutOfBiometrics", "[]"));

        // With no config argument the call is still rejected, not thrown, whatever its message.
        assertTrue(call("showBiometricPrompt", "[]").startsWith("rejected {\"message\":"));

        // the user leaves the prompt's screen with back: it ends with no result data
        android.sensor = android::back;
        // With no "errorJson" extra in the result, the plugin falls back to the message "Unknown
        // device error".
        assertEquals("rejected {\"message\":\"Unknown device error\"}", call("showBiometricPrompt", "[{}]"));
    }
}
