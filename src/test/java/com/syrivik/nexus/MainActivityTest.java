/*
 * Drives the app through one AndroidHost: both plugins answer calls as resolved or rejected
 * strings, an unknown plugin is rejected, and DevicePlugin's receiver for CLOSE_SYSTEM_DIALOGS
 * stays registered only until the activity is destroyed.
 */
package com.syrivik.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPluginsAndPassesTheLifecycleOn() {
        AndroidHost android = new AndroidHost();

        // Eight random bytes in unpadded URL-safe Base64 take 11 characters, since 8 × 4 / 3
        // rounds up to 11.
        assertTrue(android.call("AuthConnect", "getRandomString", "{\"length\": 8}").matches("resolved \\{\"random\":\"[A-Za-z0-9_-]{11}\"}"));
        assertEquals("resolved granted", android.call("DevicePlugin", "isBiometricsAllowed", "[]"));
        assertEquals("rejected \"Nope\" plugin is not implemented on android", android.call("Nope", "any", "[]"));

        // DevicePlugin is loaded at start (onload) and listens for the recents screen until destroy
        Intent recents = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(recents));
        android.activity().finish();
        android.runUntil(() -> true);
        assertTrue(android.activity().isDestroyed());
        // The receiver being gone after destroy shows that the plugin's destroy step unregisters
        // it.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(recents));
    }
}
