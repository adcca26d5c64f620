/*
 * Keeps a key-value vault whose map lives in memory while unlocked and is stored as one encrypted
 * JSON string in SharedPreferences. Subclasses supply type and strength strings; the passcode is
 * customPasscode or, for DeviceSecurityStrongVault, its masterPasscode. Every read or write first
 * calls unlock, which loads through getData, and every write ends in storeData, which re-encrypts
 * the whole map and records type, device security type and strength. A second preferences file
 * holds the failed-attempt counter, the background timestamp and the isEmpty flag, which the
 * lifecycle hooks use with StateStore to lock automatically.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

abstract class VaultBase {
    protected String biometricCypherKey;
    /**
     * Limit on CustomPasscodeVault failures in getData; at the default 0 the first failed unlock
     * already wipes the vault, since 1 >= 0.
     */
    protected int allowedInvalidUnlockAttempts = 0;
    protected Function<ErrorCallbackArgs, Void> onErrorCallback;
    protected Function<Void, Void> onUnlockCallback;
    protected Function<Boolean, Void> onLockCallback;

    public final IdentityVaultConfig config;
    protected String customPasscode;
    /**
     * Decrypted contents; null means locked, and isLocked, getData and lock all rely on that.
     */
    protected HashMap<String, String> data;
    /**
     * One file holds only the encrypted data entry, the other holds type values, attempt count,
     * background time and the isEmpty flag.
     */
    protected String dataSharedPrefsName;
    protected String persistedValuesSharedPrefsName;
    protected abstract String getVaultType();
    protected abstract String getVaultStrength();
    protected final AppCompatActivity activity;

    public VaultBase(IdentityVaultConfig config, AppCompatActivity activity) {
        this.config = config;
        this.activity = activity;
        // File names and the key alias are read from this map under fixed string keys; a key
        // absent from the map leaves its field null.
        HashMap<String, Object> storageNames = VaultManager.getVaultSharedPrefNameAndBiometricsCypherKey(config, activity);
        dataSharedPrefsName = (String) storageNames.get("dataSharedPrefsName");
        persistedValuesSharedPrefsName = (String) storageNames.get("persistedValuesSharedPrefsName");
        biometricCypherKey = (String) storageNames.get("biometricCypherKey");
    }

    /**
     * These static readers return values that storeData writes, or null when a key was never
     * written or was removed by clearTypes or clearStoredData.
     */
    public static String getPersistedVaultType(String sharedPrefsName, AppCompatActivity activity) throws VaultError {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getString("vaultType", null);
    }

    public static String getPersistedVaultDeviceSecurityType(String sharedPrefsName, AppCompatActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getString("vaultDeviceSecurityType", null);
    }

    public static String getPersistedVaultStrength(String sharedPrefsName, AppCompatActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getString("vaultStrength", null);
    }

    /**
     * Wipes the stored data, type values and isEmpty flag, drops the map and passcode so the vault
     * reads as locked, then removes key entries under the cipher key and both file names.
     */
    public void clear() throws VaultError {
        clearStoredData();
        clearIsEmptyFlag();
        data = null;
        customPasscode = null;
        BiometricCipherHelper.removeKey(biometricCypherKey);
        BiometricCipherHelper.removeKey(dataSharedPrefsName);
        BiometricCipherHelper.removeKey(persistedValuesSharedPrefsName);
    }

    /**
     * Removes the same three type entries as clearStoredData but leaves the encrypted data in
     * place; any failure becomes a VaultError.
     */
    public void clearTypes() throws VaultError {
        try {
            SharedPreferences persistedValuesSharedPrefs = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistedValuesEditor = persistedValuesSharedPrefs.edit();
            persistedValuesEditor.remove("vaultType");
            persistedValuesEditor.remove("vaultDeviceSecurityType");
            persistedValuesEditor.remove("vaultStrength");
            persistedValuesEditor.apply();
        } catch(Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    @Deprecated
    public boolean doesVaultExist() {
        return checkIfVaultExists();
    }

    /**
     * Calls unlock(true), so on a vault that does not exist yet this creates and stores an empty
     * one; the caller gets the same map object the vault holds.
     */
    public HashMap<String, String> exportVault() throws VaultError {
        unlock();
        return data;
    }

    public String[] getKeys() throws VaultError {
        // Returns null without unlocking when no vault exists, so a plain read never creates an
        // empty vault the way unlock(true) would.
        if (!doesVaultExist()) {
            return null;
        }

        unlock();
        Set<String> keys = data.keySet();
        // The array is built now, so later changes to the vault do not show up in it.
        return keys.toArray(new String[0]);
    }

    public String getValue(String key) throws VaultError {
        if (!doesVaultExist()) {
            return null;
        }

        unlock();
        return data.get(key);
    }

    /**
     * Replaces the whole map with the caller's object rather than merging, then re-encrypts it;
     * existing keys absent from vaultData are lost.
     */
    public void importVault(HashMap<String, String> vaultData) throws VaultError {
        unlock();
        data = vaultData;
        storeData();
    }

    public boolean isEmpty() {
        // Answers from the persisted flag, so it works without unlocking.
        return getIsEmptyFlag();
    }

    public boolean isLocked() {
        return data == null;
    }

    /**
     * Does nothing when already locked or when no vault exists; otherwise drops the map and
     * passcode and passes whether the lock was automatic to onLockCallback.
     */
    public void lock(boolean isAutomatedLock) {
        if (!isLocked() && doesVaultExist()) {
            data = null;
            customPasscode = null;
            if (onLockCallback != null) {
                onLockCallback.apply(isAutomatedLock);
            }
        }
    }

    /**
     * Default for vault types without a biometric prompt: it always throws
     * SecurityNotAvailableError.
     */
    public void requestBiometricPrompt() throws VaultError {
        throw new SecurityNotAvailableError();
    }

    public void removeValue(String key) throws VaultError {
        // As with setValue, each removal rewrites and re-encrypts the whole vault.
        unlock();
        data.remove(key);
        storeData();
    }

    /**
     * For a CustomPasscodeVault whose passcode changes, the data is exported under the old
     * passcode before the swap and imported after it, so storeData re-encrypts everything under
     * the new one; in every other case only the field is set.
     */
    public void setCustomPasscode(String passcode) throws VaultError {
        if (this instanceof CustomPasscodeVault) {
            if (customPasscode != null && !customPasscode.equals(passcode)) {
                HashMap<String, String> data = exportVault();
                customPasscode = passcode;
                importVault(data);
                return;
            }
        }
        customPasscode = passcode;
    }

    public void setValue(String key, String value) throws VaultError {
        unlock();
        data.put(key, value);
        storeData();
    }

    public void unlock() throws VaultError {
        unlock(true);
    }

    public void unlock(boolean isInitialUnlock) throws VaultError {
        // With isInitialUnlock true, getData creates and stores an empty vault when none exists;
        // false only loads an existing one. onUnlockCallback fires only when this call did the
        // loading.
        if (isLocked() && (doesVaultExist() || isInitialUnlock)) {
            getData();
            if (onUnlockCallback != null) {
                onUnlockCallback.apply(null);
            }
        }
    }

    /**
     * Each of these registrations replaces any earlier callback of its kind; only one is kept.
     */
    public void onUnlock(Function<Void, Void> callback) {
        onUnlockCallback = callback;
    }

    public void onLock(Function<Boolean, Void> callback) {
        onLockCallback = callback;
    }

    public void onError(Function<ErrorCallbackArgs, Void> callback) {
        onErrorCallback = callback;
    }


    protected void appLaunched() throws VaultError {
        // Uses unlock(false), so launching never creates a vault that does not exist yet.
        if (config.unlockVaultOnLoad) {
            unlock(false);
        }
    }


    protected void appResumed() throws VaultError {
        try {
            // Have bio auth occurred
            boolean isBio = StateStore.isBioAuth.containsKey(config.key) && StateStore.isBioAuth.get(config.key);

            // Check if automated lock needed
            if (!isBio) {
                Integer lockAfterBackgrounded = config.lockAfterBackgrounded;
                Long backgroundEnteredAt = getBackgroundEnteredAt();

                // The timer counts as unset when either value is missing or not positive, and then
                // the vault locks on every resume.
                boolean timerNotStartedOrConfigured = lockAfterBackgrounded == null || backgroundEnteredAt == null || lockAfterBackgrounded <= 0 || backgroundEnteredAt <= 0;
                boolean lockAnyways;

                if (timerNotStartedOrConfigured) {
                    lockAnyways = true;
                } else {
                    Long currentTime = System.currentTimeMillis();
                    Long timeInBackground = currentTime - backgroundEnteredAt;
                    // Both sides are milliseconds, and 86,400,000 (24 hours) caps the wait; for
                    // example, entered at 1,000, now 6,000 and a limit of 3,000 give 5,000 >=
                    // 3,000, so it locks.
                    boolean backgroundTimeoutReached = timeInBackground >= (24 * 60 * 60 * 1000) || timeInBackground >= lockAfterBackgrounded;
                    // A stored time equal to or later than now, as after a clock change, also
                    // forces a lock.
                    boolean backgroundEnteredInFuture = currentTime <= backgroundEnteredAt;
                    lockAnyways = backgroundTimeoutReached || backgroundEnteredInFuture;
                }

                if (lockAnyways) {
                    this.lock(true);
                }

                // Cleared whether or not it locked, so a later resume with no new background entry
                // locks through the unset-timer branch.
                this.clearBackgroundEnteredAt();

                // If unlockOnLaunch and still locked after above timer
                if (isLocked() && config.unlockVaultOnLoad) {
                    unlock(false);
                }
            }

            // Reset state store
            StateStore.isBioAuth.put(config.key, false);
        } catch (VaultError e) {
            // VaultError is rethrown unchanged and any other exception is wrapped, so callers only
            // see VaultError; either path skips the isBioAuth reset.
            throw e;
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    protected void backgroundEntered() {
        boolean isBio = StateStore.isBioAuth.containsKey(config.key) && StateStore.isBioAuth.get(config.key);

        // Any non-null lockAfterBackgrounded, even 0, only records the time and leaves the
        // decision to appResumed; without a timer the vault locks now unless bio auth is flagged
        // for this key.
        if (config.lockAfterBackgrounded != null) {
            setBackgroundEnteredAt(System.currentTimeMillis());
        } else {
            if (!isBio) {
                lock(false);
            }
        }
    }


    /**
     * Counts an unlocked vault as existing even before anything was stored; when locked it only
     * checks for the data entry, without decrypting it.
     */
    private boolean checkIfVaultExists() {
        // Data saved in memory
        if (!isLocked()) {
            return true;
        }
        // No data in memory, check persistent storage
        SharedPreferences sharedPrefs = activity.getSharedPreferences(
                dataSharedPrefsName,
                Context.MODE_PRIVATE
        );
        return sharedPrefs.contains("data");
    }

    /**
     * Returns false when no strength is stored, so a vault missing its type values counts as
     * inconsistent and getData may wipe it.
     */
    private boolean checkIfVaultStrengthConsistent() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        String vaultStrength = sharedPreferences.getString("vaultStrength", null);
        if (vaultStrength == null) {
            return false;
        }

        return vaultStrength.equals(getVaultStrength());
    }

    /**
     * Returns false only for an object with exactly three keys named data, iv and salt; every
     * other shape returns true.
     */
    private boolean isDecryptionSuccessful(JSONObject decrypted) {
        int numKeys = decrypted.length();
        return numKeys != 3 || !decrypted.has("data") || !decrypted.has("iv") || !decrypted.has("salt");
    }

    /**
     * Removes the encrypted entry and the three type values, each file with its own apply; the
     * attempt counter, background time and isEmpty flag stay.
     */
    protected void clearStoredData() throws VaultError {
        try {
            SharedPreferences sharedPreferences = activity.getSharedPreferences(this.dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("data");
            editor.apply();

            SharedPreferences persistedValuesSharedPrefs = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistedValuesEditor = persistedValuesSharedPrefs.edit();
            persistedValuesEditor.remove("vaultType");
            persistedValuesEditor.remove("vaultDeviceSecurityType");
            persistedValuesEditor.remove("vaultStrength");
            persistedValuesEditor.apply();
        } catch(Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    protected void getData() throws VaultError {
        try {
            // Already unlocked: keeps the current map and leaves the attempt counter untouched.
            if (data != null) {
                return;
            }
            // Set before reading so isLocked() is false during loading; an absent stored value
            // starts an empty vault, and a failed load sets it back to null.
            data = new HashMap<>();
            SharedPreferences sharedPreferences = activity.getSharedPreferences(this.dataSharedPrefsName,Context.MODE_PRIVATE);
            String encrypted = sharedPreferences.getString("data", null);
            if (encrypted != null) {

                String passcode = null;

                // Must choose the same passcode as storeData, or the stored string cannot be
                // decrypted.
                if (this instanceof DeviceSecurityStrongVault) {
                    passcode = ((DeviceSecurityStrongVault)this).masterPasscode;
                } else {
                    passcode = customPasscode;
                }
                String decrypted = CryptoData.decrypt(this.dataSharedPrefsName, encrypted, passcode, activity.getApplicationContext());
                JSONObject decryptedData = new JSONObject(decrypted);
                // Wipes the vault and throws InvalidatedCredentialsError only when all three hold:
                // the decrypted object has exactly the keys data, iv and salt, the vault is a
                // device-security type, and the stored strength is missing or differs from
                // getVaultStrength.
                if (
                    !isDecryptionSuccessful(decryptedData) &&
                    (this instanceof DeviceSecurityStrongVault || this instanceof DeviceSecurityWeakVault) &&
                    !checkIfVaultStrengthConsistent()
                ) {
                    clear();
                    throw new InvalidatedCredentialsError();
                }

                for (Iterator<String> keys = decryptedData.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String value = decryptedData.getString(key);
                    data.put(key, value);
                }
                refreshIsEmptyFlag();
            } else {
                // No stored string: writes the empty map now, which records the type values and
                // sets isEmpty to true.
                storeData();
            }
            // Any successful load resets the persisted failure counter to 0.
            setFailedUnlockAttempts(0);
        } catch (AuthFailedError e) {
            // data was set to a new map above, so the base lock sees an unlocked vault, clears the
            // map and passcode, and fires onLockCallback with false.
            lock(false);

            if (this instanceof CustomPasscodeVault) {
                // Only CustomPasscodeVault counts failures; for example, with 3 allowed and 2
                // stored, this attempt makes 3, so the vault is cleared, the counter reset and
                // TooManyFailedAttemptsError thrown in place of the original error.
                int failedAttempts = getFailedUnlockAttempts() + 1;
                boolean tooManyUnlockAttempts = failedAttempts >= allowedInvalidUnlockAttempts;
                if (tooManyUnlockAttempts) {
                    this.clear();
                    setFailedUnlockAttempts(0);
                    throw new TooManyFailedAttemptsError();
                } else {
                    setFailedUnlockAttempts(failedAttempts);
                }
            }
            throw e;
        } catch (JSONException e) {
            // A JSON parse failure wipes the vault when the stored strength is missing or differs
            // from this vault's; otherwise the vault returns to locked and the message is rethrown
            // as a VaultError.
            data = null;
            if (!checkIfVaultStrengthConsistent()) {
                clear();
                throw new InvalidatedCredentialsError();
            }
            throw new VaultError(e.getLocalizedMessage());
        } catch (Exception e) {
            // Resets data to null so a half-filled map does not leave the vault looking unlocked.
            data = null;
            throw new VaultError(e.getLocalizedMessage());
        } catch (VaultError e) {
            data = null;
            throw e;
        }
    }

    protected void storeData() throws VaultError {
        try {
            // Re-encrypts the whole map on every call; the encrypted string and the type values go
            // to separate files through separate apply calls, which write asynchronously.
            JSONObject jsonData = new JSONObject(data);
            String jsonString = jsonData.toString();

            String passcode = null;

            if (this instanceof DeviceSecurityStrongVault) {
                passcode = ((DeviceSecurityStrongVault)this).masterPasscode;
            } else {
                passcode = customPasscode;
            }

            String encrypted = CryptoData.encrypt(this.dataSharedPrefsName, jsonString, passcode, activity.getApplicationContext());

            String vaultType = getVaultType();
            String vaultStrength = getVaultStrength();

            SharedPreferences sharedPreferences = activity.getSharedPreferences(this.dataSharedPrefsName,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("data", encrypted);
            editor.apply();

            SharedPreferences persistedValuesSharedPrefs = activity.getSharedPreferences(persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor persistedValuesEditor = persistedValuesSharedPrefs.edit();
            persistedValuesEditor.putString("vaultType", vaultType);
            // Records the configured device security type, which
            // getPersistedVaultDeviceSecurityType reads later.
            persistedValuesEditor.putString("vaultDeviceSecurityType", config.deviceSecurityType);
            persistedValuesEditor.putString("vaultStrength", vaultStrength);
            persistedValuesEditor.apply();

            refreshIsEmptyFlag();
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    // Failed Unlock Attempts helpers
    private int getFailedUnlockAttempts() {
        // The counter lives in the persisted file, so failures carry across restarts until a
        // successful load or the too-many branch resets it.
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        return persistedVaultData.getInt("unlockAttempts", 0);
    }

    private void setFailedUnlockAttempts(int attemptNumber) {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = persistedVaultData.edit();
        spEditor.putInt("unlockAttempts", attemptNumber);
        spEditor.apply();
    }

    // Lock after backgrounded helpers
    private Long getBackgroundEnteredAt() {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        // Returns null when the key is absent, so appResumed can tell a missing timer from a
        // stored time.
        if (persistedVaultData.contains("backgroundEnteredAt")) {
            return persistedVaultData.getLong("backgroundEnteredAt", -1);
        }
        return null;
    }

    private void clearBackgroundEnteredAt() {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = persistedVaultData.edit();
        spEditor.remove("backgroundEnteredAt");
        spEditor.apply();
    }

    private void setBackgroundEnteredAt(long enteredAt) {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = persistedVaultData.edit();
        spEditor.putLong("backgroundEnteredAt", enteredAt);
        spEditor.apply();
    }

    // isEmpty helpers
    private void refreshIsEmptyFlag() {
        // Skipped while locked, because there is no map to measure.
        if (!isLocked()) {
            setIsEmptyFlag(data.isEmpty());
        }
    }

    private void clearIsEmptyFlag() {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = persistedVaultData.edit();
        spEditor.remove("isEmpty");
        spEditor.apply();
    }

    private boolean getIsEmptyFlag() {
        SharedPreferences vaultPersistedValuesPref = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        // A stored flag wins; otherwise the result is worked out once and written back, so later
        // calls read it directly.
        if (vaultPersistedValuesPref.contains("isEmpty")) {
            return vaultPersistedValuesPref.getBoolean("isEmpty", true);
        }
        if (vaultPersistedValuesPref.contains("data")) {
            // Has to be false, if there was data
            setIsEmptyFlag(false);
            return false;
        }

        // Default assumption to true
        setIsEmptyFlag(true);
        return true;
    }

    private void setIsEmptyFlag(boolean isEmpty) {
        SharedPreferences persistedVaultData = activity.getSharedPreferences(this.persistedValuesSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = persistedVaultData.edit();
        spEditor.putBoolean("isEmpty", isEmpty);
        spEditor.apply();
    }

    protected void handleError(VaultError err) {
        // Missing-biometrics and mismatched-device-security errors are not passed on; any other
        // error reaches onErrorCallback, if one is set, as JSON together with this vault's key.
        if (err instanceof MissingBiometricsError) {
            // No op
        } else if (err instanceof MismatchedDeviceSecurityVault) {
            // No op
        } else {
            if (onErrorCallback != null) {
                ErrorCallbackArgs errArgs = new ErrorCallbackArgs();
                errArgs.error = VaultErrors.toJSON(err);
                errArgs.vaultKey = config.key;
                onErrorCallback.apply(errArgs);
            }
        }
    }
}
