package io.ionic.authconnect.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

class RedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed getParcelableExtra overload exists only from API 33, so older versions use the
        // deprecated form.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra("url", Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Uri>("url")
        }
        // With no Custom Tab open and no "url" extra there is no auth flow to resume, so the app
        // is relaunched through its own launch intent.
        if (!AuthActivityManager.isCustomTabsOpen && uri == null) {
            startActivity(packageManager.getLaunchIntentForPackage(packageName))
        } else {
          // Create a new intent to start the new activity
          val intent = Intent(this, AuthActivityManager::class.java).apply {
              // Clear the activity from the backstack if it's already in there until AuthManager is in the backstack
              data = getIntent().data
              // CLEAR_TOP with SINGLE_TOP delivers the redirect data to the existing
              // AuthActivityManager instead of stacking a new copy.
              flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
          }
          startActivity(intent)
        }

        // Finish the current activity
        finish()
    }
}
