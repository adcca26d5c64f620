/*
 * A VaultError with code 5 whose message names the config's key and reports that the vault's
 * device security no longer matches the device.
 */
package com.lanvaria.IdentityVault;

class MismatchedDeviceSecurityVault extends VaultError {
    MismatchedDeviceSecurityVault(IdentityVaultConfig config) {
        super("The device security of vault \"" + config.key + "\" no longer matches the device");
    }

    @Override
    public int getErrorCode() {
        return 5;
    }
}
