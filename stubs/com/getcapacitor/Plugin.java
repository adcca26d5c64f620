/*
 * Stand-in for Capacitor's Plugin base class: gives a plugin its bridge and context.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }
}
