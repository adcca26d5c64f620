/*
 * Runs the browser step of a login as a short-lived activity. On its first resume it reads a Uri
 * from the "url" extra, styles a Custom Tab from AuthConnect's config when that config is
 * initialized, and launches it. The shared isCustomTabsOpen flag links the launch, the redirect
 * and the return. onNewIntent hands the redirect data to AuthConnect, while a resume with the flag
 * still set means the tab closed without a redirect. Both paths end by finishing the activity.
 */
package io.ionic.authconnect.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

class AuthActivityManager : Activity() {

    companion object {
        /**
         * Kept in the companion so onResume, onNewIntent and launchCustomTabs share one flag, and
         * Volatile makes each write visible to other threads.
         */
        @Volatile
        var isCustomTabsOpen = false
    }

    /**
     * The redirect arrives here with the tab still open. Clearing the flag first stops the next
     * onResume from treating this as a dismissal. setAuthCode ignores an intent that carries no
     * data or no query.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        isCustomTabsOpen = false
        AuthConnect.setAuthCode(intent?.data)
        this.finish()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set just before launchUrl and cleared by onNewIntent, so true here means the
        // user came back from the tab without a redirect.
        if (isCustomTabsOpen) {
            isCustomTabsOpen = false
            this.finish()
        } else {
            try {
                launchCustomTabs()
            } catch (error: AuthConnectErrors) {
                // The shared logger is used only once the config exists; otherwise a new DEBUG
                // Logger reports the error.
                if (AuthConnect.isAuthInitialized()) {
                    AuthConnect.logger.error(error.message ?: "Failed to launch custom tabs intent")
                } else {
                    Logger(LogLevel.DEBUG).error(error.message ?: "Failed to launch custom tabs intent")
                }
                this.finish()
            }
        }
    }

    private fun launchCustomTabs() {
        // API 33 (TIRAMISU) added the typed getParcelableExtra, and older versions use the untyped
        // form. Either way a missing extra becomes a ConfigError, which onResume catches.
        val uri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                intent.getParcelableExtra(
                    "url",
                    Uri::class.java)
                    ?: throw AuthConnectErrors.ConfigError("invalid auth uri")
            }
            else -> {
                intent.getParcelableExtra<Uri>("url")
                    ?: throw AuthConnectErrors.ConfigError("invalid auth uri")
            }
        }
        val customTabsIntentBuilder = CustomTabsIntent.Builder()
        // Each color string goes through Color.parseColor, so a value such as "#3880ff" sets that
        // bar. Unset options keep the tab's default.
        if (AuthConnect.isAuthInitialized()) {
            val schemeParams = CustomTabColorSchemeParams.Builder()
            AuthConnect.config.options.toolbarColor?.let {
                schemeParams.setToolbarColor(Color.parseColor(it))
            }
            AuthConnect.config.options.secondaryToolbarColor?.let {
                schemeParams.setSecondaryToolbarColor(Color.parseColor(it))
            }
            AuthConnect.config.options.navigationBarColor?.let {
                schemeParams.setNavigationBarColor(Color.parseColor(it))
            }
            AuthConnect.config.options.navigationBarDividerColor?.let {
                schemeParams.setNavigationBarDividerColor(Color.parseColor(it))
            }
            customTabsIntentBuilder.setDefaultColorSchemeParams(schemeParams.build())
        } else {
            Log.w("[AUTH CONNECT]", "AuthConnect config is not initialized while launching custom tabs")
        }

        if (AuthConnect.isAuthInitialized() && AuthConnect.config.options.isAnimated) {
            customTabsIntentBuilder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
            customTabsIntentBuilder.setExitAnimations(
                this, android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
        }
        if (AuthConnect.isAuthInitialized() && AuthConnect.config.options.showDefaultShareMenuItem) {
            customTabsIntentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
        } else {
            customTabsIntentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        }

        val customTabsIntent = customTabsIntentBuilder.build()
        if (AuthConnect.isAuthInitialized() && AuthConnect.config.options.isIncognito) {
            customTabsIntent.intent.putExtra(
                "com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB",
                true
            )
        }
        // Set before launching so that the onResume after the tab closes finishes the activity
        // instead of launching again.
        isCustomTabsOpen = true
        customTabsIntent.launchUrl(this, uri)
    }
}
