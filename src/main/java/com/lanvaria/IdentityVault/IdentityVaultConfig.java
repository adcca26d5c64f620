package com.lanvaria.IdentityVault;

/**
 * One vault's settings. type is "SecureStorage", "InMemory", "CustomPasscode" or
 * "DeviceSecurity"; deviceSecurityType ("Biometrics", "SystemPasscode" or "Both") says which
 * device security a DeviceSecurity vault uses. lockAfterBackgrounded is in milliseconds; null
 * locks as soon as the app enters the background.
 */
public class IdentityVaultConfig {
    public String key;
    public String type;
    public String deviceSecurityType;
    public boolean unlockVaultOnLoad;
    /**
     * Boxed so that null, meaning lock at once on backgrounding, stays distinct from any number of
     * milliseconds.
     */
    public Integer lockAfterBackgrounded;
}
