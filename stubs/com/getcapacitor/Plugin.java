/*
 * Stand-in for Capacitor's Plugin base class: gives a plugin its bridge and context, and the
 * lifecycle hooks that the bridge calls.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Called once the plugin has its bridge. */
    public void load() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
