/*
 * Bridges JavaScript calls to the shared Device singleton and manages a privacy screen for the app
 * window. execute sends each action name to a private handler, which reads or updates Device and
 * answers once through the success and error helpers. The biometric prompt runs as a separate
 * activity, and its callback is kept in a field until onActivityResult answers it. Two receivers
 * are registered in initialize and unregistered in onDestroy: one clears the biometric lockout,
 * the other shows a PrivacyScreenDialog when recents or home is triggered. onPause and onResume
 * set or clear FLAG_SECURE according to the hide-screen setting.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePlugin extends CordovaPlugin {
    private static final String TAG = "DevicePlugin";
    private static final String ACTION_LOCKOUT_RESET = "com.android.server.fingerprint.ACTION_LOCKOUT_RESET";
    private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    /**
     * Holds the callback of the one pending biometric prompt; a later showBiometricPrompt replaces
     * it, and onActivityResult sets it back to null after answering.
     */
    private CallbackContext biometricCallbackContext;
    private static final int REQUEST_CODE_BIOMETRIC = 65500; // Max request code: 65535
    /**
     * Static and set in initialize, so every handler and receiver here relies on initialize having
     * run first.
     */
    private static Device device;
    /**
     * Static, so the privacy dialog is shared beyond a single plugin instance;
     * onRecentAppsTriggered creates and replaces it, and onDestroy dismisses it.
     */
    private static PrivacyScreenDialog dialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        device = Device.getInstance();

        // Registered with no permission and no handler, so onReceive runs on the main thread; both
        // registrations are paired with the unregister calls in onDestroy, which throw if a
        // receiver was never registered.
        cordova.getContext().registerReceiver(lockoutReceiver, new IntentFilter(ACTION_LOCKOUT_RESET), null, null);
        cordova.getContext().registerReceiver(recentAppsReceiver, new IntentFilter(ACTION_CLOSE_SYSTEM_DIALOGS), null, null);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        if (device.isHideScreenOnBackgroundEnabled()) {
            // FLAG_SECURE makes the system show a blank window in recents and blocks screenshots
            // while it is set.
            cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Passing false dismisses any privacy dialog the recents receiver showed while the app was
        // away.
        onRecentAppsTriggered(false);

        // The flag is dropped on resume, except with gesture navigation while the setting is on:
        // then it stays, because recents can open without onPause running first.
        if (usesGestureNavigation(cordova.getContext()) && device.isHideScreenOnBackgroundEnabled()) {
            cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and dropped first so a shown dialog is not left attached to the
        // activity being destroyed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        cordova.getContext().unregisterReceiver(lockoutReceiver);
        cordova.getContext().unregisterReceiver(recentAppsReceiver);

        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // A null action makes the String switch throw; an action not listed here gets no result at
        // all, yet true is still returned, so Cordova does not report it as unknown.
        switch (action) {
            case "isLockedOutOfBiometrics":
                this.isLockedOutOfBiometrics(args, callbackContext);
                break;

            case "getAvailableHardware":
                this.getAvailableHardware(args, callbackContext);
                break;

            case "getBiometricStrengthLevel":
                this.getBiometricStrengthLevel(args, callbackContext);
                break;

            case "isHideScreenOnBackgroundEnabled":
                this.isHideScreenOnBackgroundEnabled(args, callbackContext);
                break;

            case "hasSecureHardware":
                this.hasSecureHardware(args, callbackContext);
                break;

            case "isBiometricsAllowed":
                this.isBiometricsAllowed(args, callbackContext);
                break;

            case "isBiometricsEnabled":
                this.isBiometricsEnabled(args, callbackContext);
                break;

            case "isBiometricsSupported":
                this.isBiometricsSupported(args, callbackContext);
                break;

            case "isSystemPasscodeSet":
                this.isSystemPasscodeSet(args, callbackContext);
                break;

            case "setHideScreenOnBackground":
                this.setHideScreenOnBackground(args, callbackContext);
                break;

            case "showBiometricPrompt":
                this.showBiometricPrompt(args, callbackContext);
                break;
        }

        return true;
    }

    private void isLockedOutOfBiometrics(JSONArray args, CallbackContext callbackContext) {
        boolean isLockedOut = device.isLockedOutOfBiometrics();
        success(callbackContext, isLockedOut);
    }

    private void getAvailableHardware(JSONArray args, CallbackContext callbackContext) {
        success(callbackContext, device.getAvailableHardware(cordova.getActivity()));
    }

    private void getBiometricStrengthLevel(JSONArray args, CallbackContext callbackContext) {
        success(callbackContext, device.getBiometricStrengthLevel(cordova.getActivity()));
    }

    private void isHideScreenOnBackgroundEnabled(JSONArray args, CallbackContext callbackContext) {
        boolean isEnabled = device.isHideScreenOnBackgroundEnabled();
        success(callbackContext, isEnabled);
    }

    private void hasSecureHardware(JSONArray args, CallbackContext callbackContext) {
        boolean hasSecureHardware = device.hasSecureHardware(cordova.getContext());
        success(callbackContext, hasSecureHardware);
    }

    private void showBiometricPrompt(JSONArray args, CallbackContext callbackContext) {
        // Stored before parsing, so it is set even when the argument is bad; in that case the
        // error goes straight to callbackContext below.
        this.biometricCallbackContext = callbackContext;
        try {
            // args[0] must be a JSON object; it is serialized to a string because the intent extra
            // carries text, not a JSONObject.
            final String promptConfig = args.getJSONObject(0).toString();
            // Started on the UI thread; passing this plugin to startActivityForResult routes the
            // result back to onActivityResult with REQUEST_CODE_BIOMETRIC.
            cordova.getActivity().runOnUiThread(() -> {
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), NonVaultBiometricPromptActivity.class);
                intent.putExtra("promptConfig", promptConfig);
                cordova.startActivityForResult(this, intent, REQUEST_CODE_BIOMETRIC);
            });
        } catch (JSONException e) {
            error(callbackContext, new DeviceError(e.getLocalizedMessage()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored and leave biometricCallbackContext
        // untouched.
        if (requestCode == REQUEST_CODE_BIOMETRIC) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK answers with an OK status and no payload.
                success(biometricCallbackContext);
            } else {
                // A non-OK result reads "errorJson" from the intent. If the intent or that extra is
                // missing, or it is not valid JSON, a generic DeviceError is sent instead.
                String errorSerialized = intent == null ? null : intent.getStringExtra("errorJson");
                try {
                    JSONObject error = new JSONObject(errorSerialized == null ? "" : errorSerialized);
                    error(biometricCallbackContext, error);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    System.out.println(errorSerialized);
                    error(biometricCallbackContext, new DeviceError());
                }
            }
            // Cleared after either branch, because keepCallback false means the JS callback has
            // already been used up.
            biometricCallbackContext = null;
        }
    }

    private void setHideScreenOnBackground(JSONArray args, CallbackContext callbackContext) {
        try {
            // Expects args [enabled, overridePrivacySetting]; a missing or non-boolean value at
            // either index jumps to the error branch before the setting is changed.
            boolean enabled = args.getBoolean(0);
            boolean overridePrivacySetting = args.getBoolean(1);
            device.setHideScreenOnBackgroundEnabled(enabled, overridePrivacySetting);
            success(callbackContext);

        } catch (JSONException jsonException) {
            error(callbackContext, new DeviceError("could not parse boolean value for 'enabled'"));
        }
    }

    private void isSystemPasscodeSet(JSONArray args, CallbackContext callbackContext) {
        boolean isSet = device.isDevicePasscodeSet(cordova.getActivity());
        success(callbackContext, isSet);
    }

    private void isBiometricsEnabled(JSONArray args, CallbackContext callbackContext) {
        boolean isEnabled = device.isBiometricsEnabled(cordova.getActivity());
        success(callbackContext, isEnabled);
    }

    private void isBiometricsSupported(JSONArray args, CallbackContext callbackContext) {
        boolean isSupported = device.isBiometricsSupported(cordova.getActivity());
        success(callbackContext, isSupported);
    }

    private void isBiometricsAllowed(JSONArray args, CallbackContext callbackContext) {
        // Always answers the string "granted"; no device check is made.
        success(callbackContext, "granted");
    }

    /**
     * Every success overload sets keepCallback false, so Cordova releases the JS callback after
     * this single result.
     */
    private void success(CallbackContext callbackContext, boolean data) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void success(CallbackContext callbackContext, String data) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void success(CallbackContext callbackContext, JSONArray data) {
        // A null array from Device is sent as [], so the JS side gets an empty array instead of
        // null.
        if (data == null)
            data = new JSONArray();

        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void success(CallbackContext callbackContext) {
        // The (String) cast selects the String constructor, giving an OK result with a null
        // payload.
        PluginResult result = new PluginResult(PluginResult.Status.OK, (String) null);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void error(CallbackContext callbackContext, DeviceError error) {
        // DeviceErrors turns the DeviceError into JSON, which is then sent with ERROR status by
        // the overload below.
        JSONObject data = DeviceErrors.toJSON(error);
        error(callbackContext, data);
    }

    private void error(CallbackContext callbackContext, JSONObject error) {
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private final BroadcastReceiver lockoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Re-checks the action so that only the lockout reset clears the biometrics lock.
            if (ACTION_LOCKOUT_RESET.equals(action)) {
                device.clearBiometricsLock();
            }
        }
    };

    private boolean usesGestureNavigation(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the system resource is absent, and then the result is
        // false; if the resource is found, only the value 2 gives true.
        int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        // 2 = gesture navigation
        return resourceId > 0 && resources.getInteger(resourceId) == 2;
    }

    /**
     * The reasons listed below show the privacy dialog; any other reason, or a missing one, is
     * ignored.
     */
    private final BroadcastReceiver recentAppsReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        // More rom flavor event
        final String SYSTEM_DIALOG_REASON_RECENT_APPS_XIAOMI = "fs_gesture";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on API 31 or later, or with gesture navigation; for example, button
            // navigation on API 30 is ignored here and gets only the FLAG_SECURE set in onPause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || usesGestureNavigation(context)) {
                String action = intent.getAction();
                if (ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        switch (reason) {
                            case SYSTEM_DIALOG_REASON_RECENT_APPS:
                            case SYSTEM_DIALOG_REASON_HOME_KEY:
                            case SYSTEM_DIALOG_REASON_RECENT_APPS_XIAOMI:
                                onRecentAppsTriggered(true);
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Called with true by the recents receiver and with false by onResume. With the setting on and
     * triggered true, any attached dialog is dismissed and a fresh one is created; in every other
     * case the existing dialog, if any, is dismissed and dropped.
     */
    public void onRecentAppsTriggered(boolean triggered) {
        // Show the privacy screen on the recents task menu only if the privacy prop is true and it was triggered,
        // otherwise hide it
        if (device.isHideScreenOnBackgroundEnabled() && triggered) {
            // Remove the dialog if it already shown
            // Just in case the recentAppsReceiver is triggered more than once
            if (dialog != null && isDialogViewAttachedToWindowManager()) {
                dialog.dismiss();
                dialog = null;
            }

            Context context = cordova.getContext();
            dialog = new PrivacyScreenDialog(context);
            // Only show the dialog while the activity is available and the dialog is not shown yet
            if (context instanceof AppCompatActivity
                    && !((AppCompatActivity) context).isFinishing()
                    && !dialog.isShowing()
                    && !isDialogViewAttachedToWindowManager()
            ) {
                dialog.show();
            }
        } else {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private boolean isDialogViewAttachedToWindowManager() {
        // Dereferences dialog, so callers check that it is non-null first; a decor view with a
        // parent means the dialog's window is currently added to the window manager.
        return dialog.getWindow() != null && dialog.getWindow().getDecorView() != null && dialog.getWindow().getDecorView().getParent() != null;
    }
}
