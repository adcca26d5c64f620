package com.syladex.vault.keys.storage;

/**
 * Where a SharedPreferenceVault keeps the key that encrypts its preferences. No implementation of
 * SharedPreferenceVault is part of this code, so no kind is named yet.
 */
public enum KeyStorageType {
}
