/*
 * Vault error with code 1, raised when a key cannot open an envelope.
 */
package com.lanvaria.IdentityVault;

class AuthFailedError extends VaultError {
    AuthFailedError() {
        super("Authentication failed");
    }

    @Override
    public int getErrorCode() {
        return 1;
    }
}
