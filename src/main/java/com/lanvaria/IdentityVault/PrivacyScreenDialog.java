package com.lanvaria.IdentityVault;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain full-screen cover over the app, so that the recents screen shows none of its content.
 */
public class PrivacyScreenDialog extends Dialog {
    public PrivacyScreenDialog(Context context) {
        // The fullscreen theme is what lets the dialog hide the whole app.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
