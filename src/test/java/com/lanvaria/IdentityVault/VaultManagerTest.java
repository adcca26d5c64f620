/*
 * Exercises VaultManager's public calls on SecureStorage, InMemory and CustomPasscode vaults and
 * on the logger. It also provides the helpers that DeviceSecurityVaultTest uses. restartProcess
 * empties VaultManager's static map of loaded vaults and replaces the manager, so a test can check
 * what survives in SharedPreferences and the AndroidKeyStore. config builds a config and runs
 * setup for it, since each call here expects a vault that was set up first. errorCode turns an
 * expected VaultError into its code so assertions can compare numbers.
 */
package com.lanvaria.IdentityVault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrivik.nexus.AndroidHost;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VaultManager's public calls on SecureStorage, InMemory and CustomPasscode vaults, as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class VaultManagerTest {
    /**
     * The host supplies the activity that setup and the preferences helpers need.
     */
    final AndroidHost android = new AndroidHost();
    /**
     * Not final: restartProcess swaps in a fresh manager.
     */
    VaultManager vaultManager = new VaultManager();

    public VaultManagerTest() throws Exception {
        // Running here gives every test instance an empty vault map, because JUnit builds a new
        // instance per test.
        restartProcess();
    }

    /** A new process: the vaults that VaultManager holds in memory are gone, the app's data stays. */
    void restartProcess() throws Exception {
        // The private field is reached by reflection. get(null) works because the field is static,
        // so the map is shared by every VaultManager.
        Field vaults = VaultManager.class.getDeclaredField("vaults");
        vaults.setAccessible(true);
        ((Map<?, ?>) vaults.get(null)).clear();
        vaultManager = new VaultManager();
    }

    /**
     * Runs setup before returning, so the config is ready for any VaultManager call; a setup
     * failure surfaces here as a VaultError.
     */
    IdentityVaultConfig config(String key, String type) throws VaultError {
        IdentityVaultConfig config = new IdentityVaultConfig();
        config.key = key;
        config.type = type;
        vaultManager.setup(config, android.activity());
        return config;
    }

    SharedPreferences prefs(String name) {
        return android.activity().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns the code of the VaultError the call throws. If nothing is thrown, fail ends the
     * test, so the -1 is never returned.
     */
    static int errorCode(ThrowingCall call) {
        try {
            call.run();
        } catch (VaultError e) {
            return e.getErrorCode();
        }
        fail("no VaultError");
        return -1;
    }

    /**
     * Runnable cannot throw the checked VaultError, hence this interface.
     */
    interface ThrowingCall {
        void run() throws VaultError;
    }

    @Test
    public void secureStorageKeepsValuesEncryptedAcrossProcesses() throws Throwable {
        IdentityVaultConfig config = config("secure", "SecureStorage");
        assertTrue(vaultManager.isEmpty(config));
        assertFalse(vaultManager.doesVaultExist(config));
        vaultManager.setValue(config, "user", "ada");
        vaultManager.setValue(config, "token", "t-42");
        vaultManager.removeValue(config, "user");
        vaultManager.lock(config);
        // lock leaves a SecureStorage vault unlocked.
        assertFalse(vaultManager.isLocked(config));

        restartProcess();
        // The same key and type find the values that were written before the restart.
        config = config("secure", "SecureStorage");
        assertEquals("t-42", vaultManager.getValue(config, "token"));
        assertNull(vaultManager.getValue(config, "user"));
        assertEquals("[\"token\"]", vaultManager.getKeys(config));
        assertFalse(vaultManager.isEmpty(config));
        assertTrue(vaultManager.doesVaultExist(config));
        // Preferences are named "iv:<key>-<type>[null]". The stored JSON has three top-level
        // entries and never holds a plain value such as "t-42".
        JSONObject stored = new JSONObject(prefs("iv:secure-SecureStorage[null]").getString("data", null));
        assertEquals(3, stored.length());
        assertFalse(stored.toString().contains("t-42"));
    }

    @Test
    public void aStoredVaultThatCannotBeReadStaysLockedAndKeepsItsData() throws Throwable {
        vaultManager.setValue(config("unreadable", "SecureStorage"), "token", "t-42");
        // the stored data decrypts, but to text that is not the vault's JSON
        String name = "iv:unreadable-SecureStorage[null]";
        // Encrypting "token=t-42" under the vault's own name gives data that decrypts but is not
        // the vault's JSON.
        String stored = CryptoData.encrypt(name, "token=t-42", null, android.activity());
        // commit writes synchronously, so the data is in place before the restart.
        prefs(name).edit().putString("data", stored).commit();

        restartProcess();
        IdentityVaultConfig config = config("unreadable", "SecureStorage");
        // Both reading and writing the unreadable vault fail with code 0, and it stays locked.
        assertEquals(0, errorCode(() -> vaultManager.getValue(config, "token")));
        assertTrue(vaultManager.isLocked(config));
        assertEquals(0, errorCode(() -> vaultManager.setValue(config, "token", "t-43")));
        // The failed write leaves the stored data exactly as it was.
        assertEquals(stored, prefs(name).getString("data", null));
    }

    @Test
    public void inMemoryValuesAreGoneOnceLocked() throws Throwable {
        IdentityVaultConfig config = config("memory", "InMemory");
        vaultManager.setValue(config, "token", "t-42");
        assertEquals("t-42", vaultManager.getValue(config, "token"));
        assertFalse(vaultManager.isEmpty(config));
        // An InMemory vault writes nothing to its preferences.
        assertFalse(prefs("iv:memory-InMemory[null]").contains("data"));
        vaultManager.lock(config);
        assertTrue(vaultManager.isLocked(config));
        // A locked InMemory vault answers null rather than throwing, and reports itself empty.
        assertNull(vaultManager.getValue(config, "token"));
        assertTrue(vaultManager.isEmpty(config));
    }

    @Test
    public void customPasscodeOpensOnlyWithItsPasscodeAndWipesOnAWrongOne() throws Throwable {
        IdentityVaultConfig config = config("passcode", "CustomPasscode");
        List<JSONObject> errors = new ArrayList<>();
        // onError receives each error's JSON, so the isPasscodeSetRequest flag can be checked.
        vaultManager.onError(config, args -> {
            errors.add(args.error);
            return null;
        });
        assertEquals(7, errorCode(() -> vaultManager.unlock(config)));
        // With no passcode set, unlock asks for a new one: code 7 with the flag true.
        assertEquals(true, errors.get(0).getBoolean("isPasscodeSetRequest"));

        vaultManager.setCustomPasscode(config, "1234");
        vaultManager.setValue(config, "token", "t-42");
        vaultManager.lock(config);
        assertEquals(7, errorCode(() -> vaultManager.getValue(config, "token")));
        // A locked vault that has a passcode asks for it to be entered: code 7 with the flag
        // false.
        assertEquals(false, errors.get(1).getBoolean("isPasscodeSetRequest"));
        // Giving the right passcode while locked opens the vault.
        vaultManager.setCustomPasscode(config, "1234");
        assertEquals("t-42", vaultManager.getValue(config, "token"));

        // a changed passcode re-encrypts: the old one fails from then on, and the first failure wipes
        vaultManager.setCustomPasscode(config, "5678");
        vaultManager.lock(config);
        // The stale passcode is accepted here. The failure shows only at unlock, which gives code
        // 2 and wipes the vault.
        vaultManager.setCustomPasscode(config, "1234");
        assertEquals(2, errorCode(() -> vaultManager.unlock(config)));
        assertTrue(vaultManager.isEmpty(config));
        assertFalse(vaultManager.doesVaultExist(config));
    }

    @Test
    public void lockAndUnlockCallTheCallbacks() throws Throwable {
        IdentityVaultConfig config = config("callbacks", "CustomPasscode");
        List<String> calls = new ArrayList<>();
        vaultManager.onLock(config, automated -> {
            calls.add("lock " + automated);
            return null;
        });
        vaultManager.onUnlock(config, nothing -> {
            calls.add("unlock");
            return null;
        });
        vaultManager.setCustomPasscode(config, "1234");
        // Setting the passcode and unlocking together yield a single unlock call.
        vaultManager.unlock(config);
        assertFalse(vaultManager.isLocked(config));
        vaultManager.lock(config);
        assertTrue(vaultManager.isLocked(config));
        // Locking a vault that is already locked adds no second lock call, and a manual lock
        // reports automated as false.
        vaultManager.lock(config);
        assertEquals(List.of("unlock", "lock false"), calls);
    }

    @Test
    public void exportImportAndClear() throws Throwable {
        IdentityVaultConfig config = config("export", "SecureStorage");
        vaultManager.setValue(config, "a", "1");
        vaultManager.setValue(config, "b", "2");
        // The export is a JSON object with one entry per stored value.
        JSONObject exported = new JSONObject(vaultManager.exportVault(config));
        assertEquals(2, exported.length());
        assertEquals("2", exported.getString("b"));

        // Import replaces every value, so "a" is gone, and the number 4 reads back as the string
        // "4".
        vaultManager.importVault(config, "{\"c\": \"3\", \"n\": 4}");
        assertEquals(2, new JSONArray(vaultManager.getKeys(config)).length());
        assertNull(vaultManager.getValue(config, "a"));
        assertEquals("4", vaultManager.getValue(config, "n"));
        // A malformed import fails with code 0 and leaves the previous contents in place.
        assertEquals(0, errorCode(() -> vaultManager.importVault(config, "c=3")));
        assertEquals("3", vaultManager.getValue(config, "c"));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The keystore alias equals the data preferences' name.
        assertTrue(keyStore.containsAlias("iv:export-SecureStorage[null]"));
        // clear removes the key, the data and the "vaultType" entry in the "iv:<key>" preferences,
        // so the vault no longer exists.
        vaultManager.clear(config);
        assertFalse(keyStore.containsAlias("iv:export-SecureStorage[null]"));
        assertFalse(prefs("iv:export-SecureStorage[null]").contains("data"));
        assertFalse(prefs("iv:export").contains("vaultType"));
        assertTrue(vaultManager.isEmpty(config));
        assertFalse(vaultManager.doesVaultExist(config));
    }

    @Test
    public void loggerHandsEachLogToTheCallbackWithTheLevelThenSet() {
        List<IVLoggingData> logged = new ArrayList<>();
        IVLogger.setCallbackForLogging(data -> {
            logged.add(data);
            return null;
        });
        // Each log carries the level in force when it was logged: 2 for the first, 3 for the
        // second.
        IVLogger.setLoggingLevel(2);
        IVLogger.log("vault opened", IVLogType.WARNING);
        IVLogger.setLoggingLevel(3);
        IVLogger.log("details", IVLogType.DEBUG);
        assertEquals("vault opened", logged.get(0).getMessage());
        assertEquals(IVLogType.WARNING, logged.get(0).getLogType());
        assertEquals(Integer.valueOf(2), logged.get(0).getConfiguredLogLevel());
        assertEquals(Integer.valueOf(3), logged.get(1).getConfiguredLogLevel());
    }
}
