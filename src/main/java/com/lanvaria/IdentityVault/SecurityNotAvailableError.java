/*
 * A VaultError with code 6 reporting that device security is unavailable.
 */
package com.lanvaria.IdentityVault;

class SecurityNotAvailableError extends VaultError {
    SecurityNotAvailableError() {
        super("Device security is not available");
    }

    @Override
    public int getErrorCode() {
        return 6;
    }
}
