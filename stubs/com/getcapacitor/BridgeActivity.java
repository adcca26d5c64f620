/*
 * Stand-in for Capacitor's BridgeActivity: the app's activity creates the bridge, shows its web
 * view and passes its lifecycle on to it.
 */
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Only pause, resume, destroy and results reach this bridge; Capacitor's BridgeActivity also
 * passes start, stop, new intents.
 */
public class BridgeActivity extends AppCompatActivity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    public void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
