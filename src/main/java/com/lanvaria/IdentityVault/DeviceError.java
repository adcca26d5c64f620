package com.lanvaria.IdentityVault;

/**
 * Error of a device query or of the biometric prompt; DeviceErrors.toJSON gives the form the web
 * layer receives.
 */
public class DeviceError extends Throwable {
    public DeviceError() {
        super("Unknown device error");
    }

    public DeviceError(String message) {
        super(message);
    }
}
