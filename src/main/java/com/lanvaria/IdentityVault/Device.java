package com.lanvaria.IdentityVault;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricManager.Authenticators;

import org.json.JSONArray;

/**
 * What the device offers for authentication, as Android's BiometricManager, KeyguardManager and
 * PackageManager report it, beside the app's own device state: the privacy screen setting and a
 * biometric lockout reported by the prompt.
 */
public class Device {
    /**
     * A single process-wide instance, created lazily under the class lock. Its flags live as long
     * as the instance.
     */
    private static Device instance;

    private boolean hideScreenOnBackground = false;
    private boolean lockedOutOfBiometrics = false;

    public static synchronized Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public boolean isHideScreenOnBackgroundEnabled() {
        return hideScreenOnBackground;
    }

    /**
     * overridePrivacySetting is taken for the web layer's signature; this device keeps no other
     * privacy setting that it could override.
     */
    public void setHideScreenOnBackgroundEnabled(boolean enabled, boolean overridePrivacySetting) {
        hideScreenOnBackground = enabled;
    }

    public boolean isLockedOutOfBiometrics() {
        return lockedOutOfBiometrics;
    }

    public void setBiometricsLock() {
        // Stays set until clearBiometricsLock is called; nothing here clears it over time.
        lockedOutOfBiometrics = true;
    }

    public void clearBiometricsLock() {
        lockedOutOfBiometrics = false;
    }

    /**
     * The order is always fingerprint, face, iris. A device with none of these gives an empty
     * array.
     */
    public JSONArray getAvailableHardware(Context context) {
        PackageManager packageManager = context.getPackageManager();
        JSONArray hardware = new JSONArray();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            hardware.put("fingerprint");
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            hardware.put("face");
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            hardware.put("iris");
        }
        return hardware;
    }

    /**
     * "strong", "weak" or "none": the strongest class of the biometrics enrolled.
     */
    public String getBiometricStrengthLevel(Context context) {
        // Strong is checked first because strong biometrics also pass the weak check.
        if (canAuthenticate(context, Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            return "strong";
        }
        if (canAuthenticate(context, Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            return "weak";
        }
        return "none";
    }

    /**
     * Whether the keystore's keys are kept in secure hardware.
     */
    public boolean hasSecureHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
    }

    public boolean isDevicePasscodeSet(Context context) {
        return context.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    /**
     * Biometrics are enrolled and can be used.
     */
    public boolean isBiometricsEnabled(Context context) {
        // BIOMETRIC_WEAK also accepts strong biometrics, so either class counts.
        return canAuthenticate(context, Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * The device has biometric hardware that works, enrolled or not.
     */
    public boolean isBiometricsSupported(Context context) {
        int result = canAuthenticate(context, Authenticators.BIOMETRIC_WEAK);
        // Every other result counts as supported. For example, BIOMETRIC_ERROR_NONE_ENROLLED gives
        // true.
        return result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    private int canAuthenticate(Context context, int authenticators) {
        return context.getSystemService(BiometricManager.class).canAuthenticate(authenticators);
    }
}
