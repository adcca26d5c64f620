/*
 * Stand-in for Capacitor's Bridge (Capacitor is not part of this code). It does the bridge's own
 * work: it registers the plugins listed in the app's capacitor.plugins.json asset, loads the
 * Cordova plugins of res/xml/config.xml through Cordova's own classes, runs each call of the web
 * layer on the plugin thread and hands its answer back, and passes the activity's lifecycle on to
 * the Cordova plugins.
 */
package com.getcapacitor;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Bridge {

    /** The way back for one call: resolved or rejected, with the answer's JSON or message. */
    public interface Answer {
        void answer(boolean resolved, String data);
    }

    private final AppCompatActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final CordovaInterfaceImpl cordovaInterface;
    private final CordovaWebViewImpl cordovaWebView;
    // One plugin thread, never the main one: a call such as login blocks it until it ends.
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();

    Bridge(AppCompatActivity activity) {
        this.activity = activity;
        try (InputStream in = activity.getAssets().open("capacitor.plugins.json")) {
            JSONArray listed = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < listed.length(); i++) {
                Class<?> pluginClass = Class.forName(listed.getJSONObject(i).getString("classpath"));
                Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
                // Capacitor calls each plugin's load() when it registers the plugin; this stub
                // never does.
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not register the app's plugins", e);
        }

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        cordovaInterface = new CordovaInterfaceImpl(activity);
        cordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(cordovaWebView.getPluginManager());
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public View getWebView() {
        return cordovaWebView.getView();
    }

    /**
     * One call of the web layer: a method of a plugin with its JSON object of options, or an
     * action of a Cordova plugin with its JSON array of arguments.
     */
    public void call(String pluginName, String method, String args, Answer answer) {
        pluginThread.execute(() -> {
            try {
                Plugin plugin = plugins.get(pluginName);
                if (plugin != null) {
                    Method pluginMethod = plugin.getClass().getMethod(method, PluginCall.class);
                    if (!pluginMethod.isAnnotationPresent(PluginMethod.class)) {
                        throw new NoSuchMethodException(method);
                    }
                    pluginMethod.invoke(plugin, new PluginCall(new JSObject(args), answer));
                    return;
                }
                CordovaPlugin cordovaPlugin = cordovaWebView.getPluginManager().getPlugin(pluginName);
                if (cordovaPlugin == null) {
                    answer.answer(false, "\"" + pluginName + "\" plugin is not implemented on android");
                    return;
                }
                CallbackContext callbackContext = new CallbackContext(pluginName + "." + method, cordovaWebView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        int type = result.getMessageType();
                        answer.answer(result.getStatus() == PluginResult.Status.OK.ordinal(),
                                type == PluginResult.MESSAGE_TYPE_STRING || type == PluginResult.MESSAGE_TYPE_NULL
                                        ? result.getStrMessage() : result.getMessage());
                    }
                };
                if (!cordovaPlugin.execute(method, args, callbackContext)) {
                    answer.answer(false, "Invalid action: " + method);
                }
            } catch (NoSuchMethodException e) {
                answer.answer(false, "Method " + method + " not implemented in " + pluginName);
            } catch (InvocationTargetException e) {
                answer.answer(false, String.valueOf(e.getCause()));
            } catch (Exception e) {
                answer.answer(false, String.valueOf(e));
            }
        });
    }

    void onPause() {
        cordovaWebView.handlePause(true);
    }

    void onResume() {
        cordovaWebView.handleResume(true);
    }

    void onDestroy() {
        cordovaWebView.handleDestroy();
        pluginThread.shutdown();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        cordovaInterface.onActivityResult(requestCode, resultCode, data);
    }
}
