package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Builds the vault of a DeviceSecurity config from what the device offers for the config's
 * deviceSecurityType: a DeviceSecurityStrongVault where strong biometrics can be used, a
 * DeviceSecurityWeakVault otherwise.
 */
public class DeviceSecurityFactory {

    /**
     * Initializing checks that the device has the security that the config asks for, and raises
     * SecurityNotAvailableError where it has none; skipInitialize builds the vault regardless.
     */
    public static VaultBase getDeviceSecurityVault(AppCompatActivity activity, IdentityVaultConfig config, Device device, boolean skipInitialize) throws VaultError {
        // "SystemPasscode" rules out biometrics and "Biometrics" rules out the passcode. Any other
        // type, "Both" included, lets either count.
        boolean biometrics = !"SystemPasscode".equals(config.deviceSecurityType) && device.isBiometricsEnabled(activity);
        boolean passcode = !"Biometrics".equals(config.deviceSecurityType) && device.isDevicePasscodeSet(activity);
        if (!skipInitialize && !biometrics && !passcode) {
            throw new SecurityNotAvailableError();
        }
        // With skipInitialize and no security at all, this still returns a weak vault.
        if (biometrics && "strong".equals(device.getBiometricStrengthLevel(activity))) {
            return new DeviceSecurityStrongVault(config, activity);
        }
        return new DeviceSecurityWeakVault(config, activity);
    }
}
