package com.syladex.vault;

import android.content.SharedPreferences;

import com.syladex.vault.keys.storage.KeyStorageType;

import javax.crypto.SecretKey;

/**
 * This interface extends {@link SharedPreferences} to provide additional support for manipulating
 * secure keys used to encrypt preferences.
 */
public interface SharedPreferenceVault extends SharedPreferences {
    /**
     * Re-encrypt the shared preference data with a different {@link SecretKey} instance.
     *
     * @param newSecretKey This is the new {@link SecretKey} with which the data will be encrypted.
     */
    void rekeyStorage(SecretKey newSecretKey);

    /**
     * Erase the {@link SharedPreferences} data used for persistent storage.
     */
    void clearStorage();

    /**
     * @return true if a key is available for this vault
     */
    boolean isKeyAvailable();

    /**
     * @return The {@link com.syladex.vault.keys.storage.KeyStorageType} used to store and retrieve
     * the key this {@link android.content.SharedPreferences} uses for encrypted storage
     */
    KeyStorageType getKeyStorageType();

    /**
     * Provide a {@link SecretKey} instance able to decrypt this {@link SharedPreferences}.
     *
     * @param secretKey - A {@link SecretKey} instance able to decrypt the {@link SharedPreferences}.
     */
    void setKey(SecretKey secretKey);

    /**
     * @param debugEnabled - True if this instance should log debug information.
     */
    void setDebugEnabled(boolean debugEnabled);

    /**
     * @return True if this instance includes additional logging
     */
    boolean isDebugEnabled();
}
