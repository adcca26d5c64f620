/*
 * A VaultError with code 3 whose message says clearing the vault invalidated its credentials.
 */
package com.lanvaria.IdentityVault;

class InvalidatedCredentialsError extends VaultError {
    InvalidatedCredentialsError() {
        super("The vault's credentials were invalidated: the vault was cleared");
    }

    @Override
    public int getErrorCode() {
        return 3;
    }
}
