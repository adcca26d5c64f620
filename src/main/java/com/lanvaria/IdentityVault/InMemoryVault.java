package com.lanvaria.IdentityVault;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Vault whose values live only in memory: nothing is stored, so locking discards them.
 */
public class InMemoryVault extends VaultBase {

    public InMemoryVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    @Override
    protected String getVaultType() {
        return "InMemory";
    }

    @Override
    protected String getVaultStrength() {
        return "None";
    }

    @Override
    protected void storeData() {
        // No op: the values stay in memory only
    }

    @Override
    public boolean isEmpty() {
        // A null map counts as empty, and so does one with no entries.
        return data == null || data.isEmpty();
    }
}
