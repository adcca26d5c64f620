/*
 * VaultError subclass carrying the given message and error code 19.
 */
package com.lanvaria.IdentityVault;

class UnexpectedKeystoreError extends VaultError {
    UnexpectedKeystoreError(String cause) {
        super(cause);
    }

    @Override
    public int getErrorCode() {
        return 19;
    }
}
