package com.syrivik.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import standin.SignInProvider;

/**
 * The app's start under Robolectric, its Android host here: launches MainActivity as Android does,
 * then plays the web layer, which is not part of this code. It reads the calls file named by
 * -Dcalls, a call a line ("Plugin.method JSON-arguments"), sends each through the bridge and prints
 * its answer. In a line, {provider} stands for the sign-in provider's stand-in, and {method.field}
 * for a field of the last answer that the method resolved, as the web layer keeps answers in its
 * variables. Lines of "Host" play
 * the device and its user instead:
 * Host.device {"biometrics": bool, "passcode": bool, "features": [system features]},
 * Host.sensor {"success": true} or {"error": code, "message": text} for the next biometric prompt,
 * Host.background, Host.foreground, Host.broadcast {"action": action, "reason": reason}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The provider stays up for every line and is closed after the last one.
        try (SignInProvider provider = new SignInProvider()) {
            AndroidHost android = new AndroidHost();
            Map<String, JSONObject> answers = new HashMap<>();
            System.out.println("started " + android.activity().getClass().getName());
            for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
                // {provider} is replaced before blank lines and "#" comment lines are skipped.
                line = line.strip().replace("{provider}", provider.getUrl());
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Split at the first space only, since the JSON may contain spaces. "P.m {\"a\":
                // 1}" gives plugin P, method m and args {"a": 1}. With no args, "{}" is used.
                String[] call = line.split(" ", 2);
                String plugin = call[0].substring(0, call[0].indexOf('.'));
                String method = call[0].substring(call[0].indexOf('.') + 1);
                String args = call.length > 1 ? call[1] : "{}";
                Matcher field = Pattern.compile("\\{(\\w+)\\.(\\w+)}").matcher(args);
                // An unknown method or field becomes "". quoteReplacement keeps any "$" or "\" in
                // the value literal.
                args = field.replaceAll(m -> Matcher.quoteReplacement(answers.getOrDefault(m.group(1), new JSONObject()).optString(m.group(2))));
                System.out.println("> " + plugin + "." + method + " " + args);
                String answer;
                try {
                    answer = plugin.equals("Host") ? host(android, method, new JSONObject(args)) : android.call(plugin, method, args);
                } catch (AssertionError e) {
                    answer = "no answer: " + e.getMessage();
                }
                System.out.println("< " + answer);
                if (answer.startsWith("resolved {")) {
                    // Answers are keyed by method name alone, so a later resolve of the same
                    // method replaces the earlier one. Only object answers are kept.
                    answers.put(method, new JSONObject(answer.substring("resolved ".length())));
                }
            }
        }
    }

    private static String host(AndroidHost android, String action, JSONObject args) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        switch (action) {
            case "device":
                AndroidHost.setDeviceSecurity(args.optBoolean("biometrics"), args.optBoolean("passcode"));
                JSONArray features = args.optJSONArray("features");
                for (String feature : new String[] {PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_FACE,
                        PackageManager.FEATURE_IRIS, PackageManager.FEATURE_HARDWARE_KEYSTORE}) {
                    // A feature counts as present if its quoted name appears in the array's JSON
                    // text. Each listed feature not named there is turned off.
                    shadowOf(application.getPackageManager()).setSystemFeature(feature, features != null && features.toString().contains("\"" + feature + "\""));
                }
                return "device set";
            case "sensor":
                // Nothing runs now; the next step that finds a current prompt runs this.
                android.sensor = args.optBoolean("success")
                        ? ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully
                        : () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(args.optInt("error"), args.optString("message"));
                return "the sensor answers the next prompt";
            case "background":
                android.background();
                break;
            case "foreground":
                android.foreground();
                break;
            case "broadcast":
                application.sendBroadcast(new Intent(args.getString("action")).putExtra("reason", args.optString("reason")));
                // Idling lets the receivers run before the window state is reported.
                ShadowLooper.idleMainLooper();
                break;
            default:
                return "unknown host action " + action;
        }
        // Background, foreground and broadcast all report the window flag and the privacy screen
        // afterwards.
        return "window secure: " + android.isWindowSecure() + ", privacy screen shown: " + android.isPrivacyScreenShown();
    }
}
