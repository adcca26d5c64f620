package com.lanvaria.IdentityVault;

import org.json.JSONObject;

/**
 * What an onError callback receives: the error as VaultErrors.toJSON gives it, and the key of the
 * vault that raised it.
 */
public class ErrorCallbackArgs {
    public JSONObject error;
    public String vaultKey;
}
