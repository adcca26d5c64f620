/*
 * A VaultError with code 4 saying device security authentication must come before unlocking.
 */
package com.lanvaria.IdentityVault;

class MissingBiometricsError extends VaultError {
    MissingBiometricsError() {
        super("Device security authentication is needed to unlock the vault");
    }

    @Override
    public int getErrorCode() {
        return 4;
    }
}
