/*
 * Declares the app's Capacitor bridge activity; its empty body leaves all behavior to
 * BridgeActivity.
 */
package com.syrivik.nexus;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
