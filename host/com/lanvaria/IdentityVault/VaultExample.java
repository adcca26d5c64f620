package com.lanvaria.IdentityVault;

import com.syrivik.nexus.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vault library's example, run under Robolectric from the started app: a caller's calls on a
 * SecureStorage vault with the app's activity, each printed with what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultExample {

    @Test
    public void run() throws Throwable {
        // Building the host launches MainActivity, and the vault below is set up with that
        // activity.
        AndroidHost android = new AndroidHost();
        IdentityVaultConfig config = new IdentityVaultConfig();
        config.key = "example";
        config.type = "SecureStorage";

        VaultManager vaultManager = new VaultManager();
        // Every later call passes this same config; setup comes first, with the activity the vault
        // belongs to.
        vaultManager.setup(config, android.activity());
        System.out.println("isEmpty -> " + vaultManager.isEmpty(config));
        vaultManager.setValue(config, "session", "abc123");
        vaultManager.setValue(config, "user", "ada");
        System.out.println("setValue session, user");
        System.out.println("getValue session -> " + vaultManager.getValue(config, "session"));
        System.out.println("getKeys -> " + vaultManager.getKeys(config));
        vaultManager.removeValue(config, "user");
        System.out.println("removeValue user; exportVault -> " + vaultManager.exportVault(config));
        // Both isEmpty and doesVaultExist are printed after clear, so the values and the stored
        // vault are reported apart.
        vaultManager.clear(config);
        System.out.println("clear; isEmpty -> " + vaultManager.isEmpty(config) + ", doesVaultExist -> " + vaultManager.doesVaultExist(config));
    }
}
