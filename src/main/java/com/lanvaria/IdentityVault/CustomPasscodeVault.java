package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Vault encrypted with a passcode that the app supplies through setCustomPasscode; locking forgets
 * the passcode, so every unlock needs it again. Failed unlocks are counted, and the vault is
 * cleared once they reach allowedInvalidUnlockAttempts.
 */
public class CustomPasscodeVault extends VaultBase {

    public CustomPasscodeVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    @Override
    protected String getVaultType() {
        return "CustomPasscode";
    }

    @Override
    protected String getVaultStrength() {
        return "None";
    }

    @Override
    public void unlock(boolean isInitialUnlock) throws VaultError {
        // Where the base unlock would load or create the vault, a passcode is needed first: a new
        // one for a vault that does not exist yet, the vault's own otherwise.
        if (isLocked() && customPasscode == null && (doesVaultExist() || isInitialUnlock)) {
            // The flag is true when the vault does not exist yet, meaning a new passcode is asked
            // for.
            throw new MissingPasscodeError(!doesVaultExist());
        }
        super.unlock(isInitialUnlock);
    }
}
