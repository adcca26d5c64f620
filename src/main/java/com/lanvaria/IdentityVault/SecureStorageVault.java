/*
 * Vault of type "SecureStorage" with strength "None" whose unlock loads data without firing
 * onUnlockCallback and whose lock does nothing, so once loaded its data stays in memory.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class SecureStorageVault extends VaultBase {

    public SecureStorageVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    @Override
    protected String getVaultType() {
        return "SecureStorage";
    }

    @Override
    protected String getVaultStrength() {
        return "None";
    }

    @Override
    public void unlock(boolean isInitialUnlock) throws VaultError {
        if (isLocked() && (doesVaultExist() || isInitialUnlock)) {
            getData();
        }
    }

    @Override
    public void lock(boolean isAutomatedLock) {
        // No op
    }
}
