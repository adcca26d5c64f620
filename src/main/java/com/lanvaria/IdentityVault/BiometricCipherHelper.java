package com.lanvaria.IdentityVault;

import java.security.KeyStore;

public class BiometricCipherHelper {
    /**
     * Deletes the AndroidKeyStore key of that alias; an alias without a key is left as it is.
     */
    public static void removeKey(String alias) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            // Any keystore failure, loading included, comes out as UnexpectedKeystoreError
            // carrying the cause's message.
            throw new UnexpectedKeystoreError(e.getLocalizedMessage());
        }
    }
}
