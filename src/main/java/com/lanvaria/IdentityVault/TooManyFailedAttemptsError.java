/*
 * A VaultError with code 2: too many failed unlock attempts caused the vault to be cleared.
 */
package com.lanvaria.IdentityVault;

class TooManyFailedAttemptsError extends VaultError {
    TooManyFailedAttemptsError() {
        super("Too many failed unlock attempts: the vault was cleared");
    }

    @Override
    public int getErrorCode() {
        return 2;
    }
}
