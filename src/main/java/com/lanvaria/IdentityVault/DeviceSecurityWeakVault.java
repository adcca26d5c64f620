/*
 * Gates the vault behind an authed flag that the caller sets with setAuthed, and holds no key
 * material of its own. unlock throws MissingBiometricsError until setAuthed has been called. lock
 * resets the flag only when the vault is unlocked, so a vault that is already locked keeps it. The
 * invalidated flag blocks unlock and storeData with MismatchedDeviceSecurityVault, and clear
 * resets both flags.
 */
package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceSecurityWeakVault extends VaultBase {

    private boolean authed = false;
    protected boolean invalidated = false;

    public DeviceSecurityWeakVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    public void setIsInvalidated(boolean isInvalidated) {
        invalidated = isInvalidated;
    }

    @Override
    public void clear() throws VaultError {
        super.clear();
        authed = false;
        invalidated = false;
    }

    @Override
    public void lock(boolean isAutomatedLock) {
        if (!isLocked()) {
            authed = false;
            super.lock(isAutomatedLock);
        }
    }

    @Override
    protected void storeData() throws VaultError {
        if (invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }
        super.storeData();
    }

    @Override
    public void unlock(boolean isInitialUnlock) throws VaultError {
        // First, do early returns incase unlock() was called incorrectly.
        if (!isLocked()) {
            return;
        }

        if (!doesVaultExist() && !isInitialUnlock) {
            return;
        }

        if (invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }

        // Checked after the invalidation check, so an invalidated vault reports the mismatch even
        // when authed is set.
        if (!authed) {
            throw new MissingBiometricsError();
        }

        super.unlock(isInitialUnlock);
    }

    public void setAuthed() {
        authed = true;
    }

    public boolean isAuthed() {
        return authed;
    }

    @Override
    protected String getVaultStrength() {
        return "Weak";
    }

    @Override
    protected String getVaultType() {
        return "DeviceSecurity";
    }
}
