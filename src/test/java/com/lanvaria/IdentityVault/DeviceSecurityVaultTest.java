/*
 * Exercises DeviceSecurity vaults through VaultManager, and also type changes with updateConfig
 * and background locking. It uses a VaultManagerTest instance for its helpers, and
 * DevicePluginTest.setDevice to choose the device's security before a config is set up. The device
 * state decides which vault comes into being. With biometrics and a passcode, the test expects a
 * DeviceSecurityStrongVault whose passcode is kept under a keystore key pair. With only a
 * passcode, it expects a DeviceSecurityWeakVault that opens once setAuthed is called. With
 * neither, writes fail with code 6. Errors are checked by their codes through errorCode.
 */
package com.lanvaria.IdentityVault;

import static com.lanvaria.IdentityVault.VaultManagerTest.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.arch.core.util.Function;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeviceSecurity vaults, type changes and the app's lifecycle, as a caller of VaultManager meets them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityVaultTest {
    /**
     * The helper's constructor clears VaultManager's in-memory vaults, so every test, on its own
     * instance, starts with none loaded.
     */
    private final VaultManagerTest vaults = new VaultManagerTest();

    /**
     * Declared to throw Exception because the field initializer's VaultManagerTest constructor
     * does, and Java requires the enclosing constructor to declare it.
     */
    public DeviceSecurityVaultTest() throws Exception {
    }

    private IdentityVaultConfig deviceSecurity(String key) throws VaultError {
        // config has already run setup by the time deviceSecurityType is set. The later calls pass
        // this same object.
        IdentityVaultConfig config = vaults.config(key, "DeviceSecurity");
        config.deviceSecurityType = "Both";
        return config;
    }

    @Test
    public void strongVaultOpensWithTheCipherThatDeviceSecurityAuthenticated() throws Throwable {
        DevicePluginTest.setDevice(true, true);
        IdentityVaultConfig config = deviceSecurity("strong");
        vaults.vaultManager.setValue(config, "token", "t-42");
        DeviceSecurityStrongVault vault = (DeviceSecurityStrongVault) VaultManager.getVault("strong");
        // The master passcode is stored under "mk" in the vault's data preferences as JSON with
        // the encrypted bytes and the GCM IV.
        JSONObject masterKey = new JSONObject(vaults.prefs(vault.dataSharedPrefsName).getString("mk", null));
        assertTrue(masterKey.has("encryptedPassword") && masterKey.has("iv"));

        vaults.vaultManager.lock(config);
        // Once locked, the strong vault cannot open without an authenticated cipher, so unlock
        // fails with code 4.
        assertEquals(4, errorCode(() -> vaults.vaultManager.unlock(config)));
        // Builds by hand the decrypt cipher that device authentication would provide: the
        // "-decrypt_key" alias, a 128-bit GCM tag and the vault's stored IV.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key decryptKey = keyStore.getKey(vault.biometricCypherKey + "-decrypt_key", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, decryptKey, new GCMParameterSpec(128, Base64.decode(vault.getIVString(), Base64.NO_WRAP)));
        vault.setMasterKeyCipher(cipher);
        vaults.vaultManager.unlock(config);
        assertEquals("t-42", vaults.vaultManager.getValue(config, "token"));
    }

    @Test
    public void weakVaultOpensOnceAuthedAndNoSecurityGivesNoVault() throws Throwable {
        DevicePluginTest.setDevice(false, true);
        IdentityVaultConfig config = deviceSecurity("weak");
        // A passcode-only device yields a weak vault that refuses even its first write with code 4
        // until setAuthed is called.
        assertEquals(4, errorCode(() -> vaults.vaultManager.setValue(config, "token", "t-42")));
        DeviceSecurityWeakVault vault = (DeviceSecurityWeakVault) VaultManager.getVault("weak");
        vault.setAuthed();
        vaults.vaultManager.setValue(config, "token", "t-42");
        vaults.vaultManager.lock(config);
        // Locking drops the authentication, so setAuthed is needed again before the value can be
        // read.
        assertEquals(4, errorCode(() -> vaults.vaultManager.getValue(config, "token")));
        vault.setAuthed();
        assertEquals("t-42", vaults.vaultManager.getValue(config, "token"));

        DevicePluginTest.setDevice(false, false);
        IdentityVaultConfig none = deviceSecurity("none");
        // With no device security at all, the first write fails with code 6.
        assertEquals(6, errorCode(() -> vaults.vaultManager.setValue(none, "token", "t-42")));
    }

    @Test
    public void aChangedDeviceSecurityLevelInvalidatesAndMigratesTheVault() throws Throwable {
        DevicePluginTest.setDevice(true, true);
        IdentityVaultConfig config = deviceSecurity("migrate");
        vaults.vaultManager.setValue(config, "token", "t-42");
        Function<Boolean, Void> onLock = automated -> null;
        vaults.vaultManager.onLock(config, onLock);
        // Resuming while the device still matches the vault's security level raises nothing.
        vaults.vaultManager.vaultManagerAppResumed(config);

        DevicePluginTest.setDevice(false, true);
        // Once biometrics are gone, the strong vault no longer matches the device, so resume
        // raises code 5.
        assertEquals(5, errorCode(() -> vaults.vaultManager.vaultManagerAppResumed(config)));
        vaults.vaultManager.migrateDeviceSecurityVault(config);
        VaultBase migrated = VaultManager.getVault("migrate");
        assertTrue(migrated instanceof DeviceSecurityWeakVault);
        // Migration replaces the vault with a weak one but keeps the registered onLock callback
        // object, while the stored values are dropped.
        assertSame(onLock, migrated.onLockCallback);
        assertTrue(vaults.vaultManager.isEmpty(config));
    }

    @Test
    public void aVaultWrittenStrongIsInvalidatedWhenTheNextLaunchFindsOnlyThePasscode() throws Throwable {
        DevicePluginTest.setDevice(true, true);
        IdentityVaultConfig config = deviceSecurity("relaunch");
        vaults.vaultManager.setValue(config, "pan", "4111");

        // After the restart only stored data remains, written under the strong vault's scheme.
        vaults.restartProcess();
        DevicePluginTest.setDevice(false, true);
        vaults.vaultManager.setup(config, vaults.android.activity());
        assertTrue(vaults.vaultManager.isLocked(config));
        DeviceSecurityWeakVault vault = (DeviceSecurityWeakVault) VaultManager.getVault("relaunch");
        vault.setAuthed();
        // Reading the strong vault's data through the weak vault gives code 3 and clears the
        // vault, so doesVaultExist turns false.
        assertEquals(3, errorCode(() -> vaults.vaultManager.getValue(config, "pan")));
        assertFalse(vaults.vaultManager.doesVaultExist(config));

        // After clearing, the weak vault works normally once authenticated again.
        vault.setAuthed();
        vaults.vaultManager.setValue(config, "pan", "5500");
        assertEquals("5500", vaults.vaultManager.getValue(config, "pan"));
    }

    @Test
    public void updateConfigCarriesTheValuesToTheNewType() throws Throwable {
        IdentityVaultConfig config = vaults.config("update", "SecureStorage");
        vaults.vaultManager.setValue(config, "token", "t-42");
        List<String> changes = new ArrayList<>();
        vaults.vaultManager.onConfigChanged(changed -> {
            changes.add(changed.type);
            return null;
        });
        IdentityVaultConfig toPasscode = vaults.config("update", "CustomPasscode");
        // Switching to CustomPasscode without a passcode fails with code 7 and leaves the values
        // readable through the old config.
        assertEquals(7, errorCode(() -> vaults.vaultManager.updateConfig(toPasscode)));
        assertEquals("t-42", vaults.vaultManager.getValue(config, "token"));

        IdentityVaultConfig toMemory = vaults.config("update", "InMemory");
        // Moving to InMemory carries the stored values across into the new vault.
        vaults.vaultManager.updateConfig(toMemory);
        assertTrue(VaultManager.getVault("update") instanceof InMemoryVault);
        assertEquals("t-42", vaults.vaultManager.getValue(toMemory, "token"));

        // With a passcode already set, the switch to CustomPasscode succeeds, and after a lock
        // that passcode reopens the carried values.
        vaults.vaultManager.setCustomPasscode(toMemory, "1234");
        vaults.vaultManager.updateConfig(toPasscode);
        vaults.vaultManager.lock(toPasscode);
        vaults.vaultManager.setCustomPasscode(toPasscode, "1234");
        assertEquals("t-42", vaults.vaultManager.getValue(toPasscode, "token"));
        // onConfigChanged fires only for the two successful updates, not for the one that failed.
        assertEquals(List.of("InMemory", "CustomPasscode"), changes);
    }

    @Test
    public void setupUnlocksOnLoadAndTheBackgroundLocksInTime() throws Throwable {
        IdentityVaultConfig config = vaults.config("onload", "SecureStorage");
        vaults.vaultManager.setValue(config, "token", "t-42");
        vaults.restartProcess();
        // The flag is set on the same config before the second setup, which then opens the stored
        // vault without an unlock call.
        config.unlockVaultOnLoad = true;
        vaults.vaultManager.setup(config, vaults.android.activity());
        assertFalse(VaultManager.getVault("onload").isLocked());

        IdentityVaultConfig timed = vaults.config("timed", "InMemory");
        // 1_000 ms: a 5 ms absence keeps the vault open, while 1_100 ms exceeds the limit and
        // resume locks it.
        timed.lockAfterBackgrounded = 1_000;
        vaults.vaultManager.setValue(timed, "token", "t-42");
        vaults.vaultManager.vaultManagerAppEnteredBackground();
        Thread.sleep(5);
        vaults.vaultManager.vaultManagerAppResumed(timed);
        assertFalse(vaults.vaultManager.isLocked(timed));
        vaults.vaultManager.vaultManagerAppEnteredBackground();
        Thread.sleep(1_100);
        vaults.vaultManager.vaultManagerAppResumed(timed);
        assertTrue(vaults.vaultManager.isLocked(timed));

        IdentityVaultConfig untimed = vaults.config("untimed", "InMemory");
        vaults.vaultManager.setValue(untimed, "token", "t-42");
        // With lockAfterBackgrounded left unset, entering the background locks the InMemory vault
        // at once, with no resume needed.
        vaults.vaultManager.vaultManagerAppEnteredBackground();
        assertTrue(vaults.vaultManager.isLocked(untimed));
    }
}
