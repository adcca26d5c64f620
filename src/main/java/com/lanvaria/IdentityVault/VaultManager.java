/*
 * Keeps one process-wide registry of vault objects keyed by config.key and sends each public
 * operation to the vault found or created for a given config. Creating a vault reads the persisted
 * type and device-security type from the "iv:<key>" shared preferences, lets them override the
 * caller's config, then picks a vault class by type. Most data operations catch a VaultError, pass
 * it to the vault's handleError and rethrow it. updateConfig moves data, custom passcode and
 * callbacks from the current vault into a newly built one and restores the old vault if that
 * fails. setup is the only method that assigns the activity that creation and preference lookups
 * read.
 */
package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaultManager {

    /**
     * Static, so every VaultManager instance in the process shares it; lookups go by config.key
     * alone, so later calls with the same key get the same object even if other config fields
     * differ.
     */
    private static final HashMap<String, VaultBase> vaults = new HashMap<>();
    /**
     * Holds one listener; updateConfig calls it with the new config only after the swap succeeds,
     * and onConfigChanged replaces any earlier one.
     */
    private Function<IdentityVaultConfig, Void> onConfigChangedCallback;
    /**
     * Read by createVault, verifyDeviceSecuritySettings and migrateDeviceSecurityVault for
     * preference lookups and vault construction.
     */
    private AppCompatActivity activity;

    /**
     * Returns null for a key that has no registered vault yet; unlike the instance methods, it
     * never creates one.
     */
    public static VaultBase getVault(String key) {
        return vaults.get(key);
    }

    /**
     * The persisted-values file name is always "iv:<key>", and the result values are Strings
     * stored as Object, so callers cast them.
     */
    public static HashMap<String, Object> getVaultSharedPrefNameAndBiometricsCypherKey(IdentityVaultConfig config, AppCompatActivity activity) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // get the persisted shared prefs which might have stored the actual prefs file name
        SharedPreferences persistedShared = activity.getSharedPreferences("iv:" + config.key, Context.MODE_PRIVATE);

        result.put("persistedValuesSharedPrefsName", "iv:" + config.key);
        // See if persisted shared prefs has a data entry
        if (persistedShared.contains("data")) {
            // exists - use legacy value iv:<key>
            result.put("dataSharedPrefsName", "iv:" + config.key);
            // exists - use legacy value <key>
            result.put("biometricCypherKey", config.key);
        } else {
            // For key "auth", type "DeviceSecurity" and deviceSecurityType "Both", the names
            // become "iv:auth-DeviceSecurity[Both]" and "auth-DeviceSecurity[Both]", so changing
            // type gives a separate storage file and cipher key.
            result.put("dataSharedPrefsName", String.format("iv:%s-%s[%s]", config.key, config.type, config.deviceSecurityType));
            result.put("biometricCypherKey", String.format("%s-%s[%s]", config.key, config.type, config.deviceSecurityType));
        }
        return result;
    }

    public void setup(IdentityVaultConfig config, Activity activity) throws VaultError {
        // The cast throws ClassCastException if the activity is not an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
        // The vault is created and told about the launch here only when unlockVaultOnLoad is set;
        // otherwise creation waits for the first operation on that key.
        if (config.unlockVaultOnLoad) {
            VaultBase vault = getOrCreateVault(config);
            vault.appLaunched();
        }
    }

    public void clear(IdentityVaultConfig config) throws VaultError {
        // Uses the skipInitialize path, as isEmpty, updateConfig and onError do; createVault
        // forwards that flag only to the device-security factory.
        VaultBase vault = getOrCreateVault(config, true);
        try {
            vault.clear();
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    /**
     * Acts only when a device-security vault for this key is already registered and flagged
     * invalidated. It then clears that vault, builds a fresh one through the factory with
     * skipInitialize true, copies its non-null lock, unlock and error callbacks, and replaces the
     * registry entry; otherwise nothing changes.
     */
    protected void migrateDeviceSecurityVault(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = vaults.get(config.key);

        if (vault == null) {
            return;
        }
        boolean vaultInvalidated = false;
        if ((vault instanceof DeviceSecurityStrongVault || vault instanceof DeviceSecurityWeakVault)) {
            if (vault instanceof DeviceSecurityStrongVault) {
                DeviceSecurityStrongVault deviceSecurityStrongVault = (DeviceSecurityStrongVault) vault;
                vaultInvalidated = deviceSecurityStrongVault.invalidated;
            }
            if (vault instanceof DeviceSecurityWeakVault) {
                DeviceSecurityWeakVault deviceSecurityWeakVault = (DeviceSecurityWeakVault) vault;
                vaultInvalidated = vaultInvalidated || deviceSecurityWeakVault.invalidated;
            }
            if (vaultInvalidated) {
                vault.clear();

                VaultBase migratedDeviceSecurityVault = DeviceSecurityFactory.getDeviceSecurityVault(activity, config, Device.getInstance(), true);
                if (vault.onLockCallback != null) {
                    migratedDeviceSecurityVault.onLockCallback = vault.onLockCallback;
                }
                if (vault.onUnlockCallback != null) {
                    migratedDeviceSecurityVault.onUnlockCallback = vault.onUnlockCallback;
                }
                if (vault.onErrorCallback != null) {
                    migratedDeviceSecurityVault.onErrorCallback = vault.onErrorCallback;
                }
                vaults.remove(config.key);
                vaults.put(config.key, migratedDeviceSecurityVault);
            }
        }
    }

    @Deprecated
    public boolean doesVaultExist(IdentityVaultConfig config) throws VaultError {
        // Goes through getOrCreateVault, so checking existence also registers a vault for the key.
        VaultBase vault = getOrCreateVault(config);
        return vault.doesVaultExist();
    }

    public String exportVault(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            Map<String, String> java_map = vault.exportVault();
            // The exported map becomes a JSON object of string values, the same shape importVault
            // reads back.
            JSONObject json_data = new JSONObject(java_map);
            return json_data.toString();
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    public String getKeys(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            String[] resultArr = vault.getKeys();
            JSONArray jsArray = new JSONArray(resultArr);
            return jsArray.toString();
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        } catch (JSONException e) {
            e.printStackTrace();
            VaultError error = new VaultError("Error in getKeys");
            vault.handleError(error);
            throw error;
        }
    }

    public String getValue(IdentityVaultConfig config, String key) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            return vault.getValue(key);
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    public IdentityVaultConfig getVaultConfig(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        // For a newly created vault this is the passed config after createVault has overwritten
        // type and deviceSecurityType from persisted values; for an existing vault it is the
        // config it was built with.
        return vault.config;
    }

    public void importVault(IdentityVaultConfig config, String jsonString) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            HashMap<String, String> java_map = new HashMap<>();
            JSONObject json_data = new JSONObject(jsonString);
            // Each entry is read with getString, and any JSONException from parsing or reading
            // becomes a VaultError before anything is imported.
            Iterator<String> it = json_data.keys();
            while (it.hasNext()) {
                String key = it.next();
                java_map.put(key, json_data.getString(key));
            }

            vault.importVault(java_map);
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        } catch (JSONException e) {
            e.printStackTrace();
            VaultError error = new VaultError("Error in importVault");
            vault.handleError(error);
            throw error;
        }
    }

    public boolean isEmpty(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config, true);
        return vault.isEmpty();
    }

    public boolean isLocked(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        return vault.isLocked();
    }

    public void lock(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        // Unlike the wrapped operations, errors from lock, isLocked and setCustomPasscode reach
        // the caller without going through handleError.
        vault.lock(false);
    }

    public void removeValue(IdentityVaultConfig config, String key) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            vault.removeValue(key);
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    public void setCustomPasscode(IdentityVaultConfig config, String passcode) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        vault.setCustomPasscode(passcode);
    }

    public void setValue(IdentityVaultConfig config, String key, String value) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            vault.setValue(key, value);
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    public void unlock(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            vault.unlock();
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    /**
     * Order matters: capture passcode and data, clear the old vault, build or reuse the new one,
     * import data, register it, then move callbacks and notify the listener.
     */
    public void updateConfig(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config, true);
        HashMap<String, String> vaultData = new HashMap<>();
        String customPasscode = vault.customPasscode;

        // An invalidated device-security vault skips the passcode check and the export, so its
        // contents are dropped rather than carried over.
        boolean vaultInvalidated = false;
        if ((vault instanceof DeviceSecurityWeakVault) && ((DeviceSecurityWeakVault) vault).invalidated) {
            vaultInvalidated = true;
        }
        if ((vault instanceof DeviceSecurityStrongVault) && ((DeviceSecurityStrongVault) vault).invalidated) {
            vaultInvalidated = true;
        }

        if (!vaultInvalidated) {

            // The throw happens before clear, so the existing vault and its data stay intact.
            if (customPasscode == null && config.type.equals("CustomPasscode")) {
                // if customPasscode was null, we should fail here. We aren't ready to switch this vault to customPasscode yet
                throw new MissingPasscodeError(true);
            }

            // The vault is unlocked so exportVault can read values; for an empty vault vaultData
            // stays empty and nothing is imported later.
            if (!vault.isEmpty()) {
                vault.unlock();
                vaultData = vault.exportVault();
            }
        }

        try {
            // The old vault is cleared before the new one exists, which is why the catch block
            // re-imports the exported data.
            vault.clear();
            // when we are updating a DeviceSecurity vault to another DeviceSecurity vault, make sure to clear out old values
            if (config.type.equals("DeviceSecurity") && vault.config.type.equals("DeviceSecurity")) {
                vault.clearTypes();
            }
            VaultBase newVault;
            // A device-security vault left pending by an earlier attempt is reused instead of
            // being built again.
            if (null != StateStore.pendingVault) {
                newVault = StateStore.pendingVault;
            } else {
                newVault = createVault(config);
            }

            // The passcode captured earlier is handed over only when the new vault is a
            // CustomPasscodeVault.
            if (newVault instanceof CustomPasscodeVault) {
                newVault.customPasscode = customPasscode;
            }

            // we're creating the new DeviceSecurity Vault, so we need to hold on to that new instance until
            // the call that lets us store that vault is called.
            if (newVault.config.type.equals("DeviceSecurity") && null == StateStore.pendingVault) {
                // The pending slot is filled before importVault, so if the import throws, this
                // instance stays pending and the next updateConfig reuses it.
                StateStore.pendingVault = newVault;
            }
            if (!vaultData.isEmpty()) {
                newVault.importVault(vaultData);
            }

            // The new vault is registered under its own config key before the pending slot is
            // emptied.
            vaults.put(newVault.config.key, newVault);
            StateStore.pendingVault = null;

            // reset callbacks
            if (vault.onLockCallback != null) {
                // Callbacks are copied after registration through the setters, so the new vault
                // keeps the listeners attached to the old one.
                newVault.onLock(vault.onLockCallback);
            }
            if (vault.onUnlockCallback != null) {
                newVault.onUnlock(vault.onUnlockCallback);
            }
            if (vault.onErrorCallback != null) {
                newVault.onError(vault.onErrorCallback);
            }
            if (onConfigChangedCallback != null) {
                // The listener runs last, only when every earlier step finished without a
                // VaultError.
                onConfigChangedCallback.apply(config);
            }
        } catch (VaultError error) {
            // re-add custom passcode
            if (customPasscode != null) {
                // Recovery puts the captured passcode and data back into the cleared old vault and
                // re-registers it under its own key before reporting the error.
                vault.customPasscode = customPasscode;
            }
            // re-add data
            if (null != vaultData) {
                vault.importVault(vaultData);
            }
            // re-add vault to list
            vaults.put(vault.config.key, vault);
            vault.handleError(error);
            throw error;
        }
    }

    public void onConfigChanged(Function<IdentityVaultConfig, Void> callback) {
        // One listener for all keys; a new call replaces the previous one.
        this.onConfigChangedCallback = callback;
    }

    public void onLock(IdentityVaultConfig config, Function<Boolean, Void> callback) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        vault.onLock(callback);
    }

    public void onUnlock(IdentityVaultConfig config, Function<Void, Void> callback) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        vault.onUnlock(callback);
    }

    public void onError(IdentityVaultConfig config, Function<ErrorCallbackArgs, Void> callback) throws VaultError {
        // The error listener is attached through the skipInitialize path, like clear and isEmpty.
        VaultBase vault = getOrCreateVault(config, true);
        vault.onError(callback);
    }

    protected void vaultManagerAppEnteredBackground() {
        // Every registered vault is notified, including vaults that were only created by a lookup.
        for (Map.Entry<String, VaultBase> entry : vaults.entrySet()) {
            VaultBase vault = entry.getValue();
            vault.backgroundEntered();
        }
    }

    // invalidates a device security vault whose persisted strength or class no longer matches the device
    protected void verifyDeviceSecuritySettings(VaultBase vault) throws VaultError {

        if (vault instanceof DeviceSecurityStrongVault || vault instanceof DeviceSecurityWeakVault) {
            String deviceSecurityStrength = null;

            // Reads the strength saved for this vault; when it is null, only the class comparison
            // below can flag a mismatch.
            deviceSecurityStrength = VaultBase.getPersistedVaultStrength(vault.persistedValuesSharedPrefsName, this.activity);

            VaultBase deviceSecurityVault = DeviceSecurityFactory.getDeviceSecurityVault(activity, vault.config, Device.getInstance(), true);
            // With stored "Strong" and a weak vault, true equals true, so it is a mismatch; stored
            // anything else with a strong vault gives false equals false, also a mismatch. A
            // factory that would now build a different class is a mismatch too.
            if (((null != deviceSecurityStrength) && (deviceSecurityStrength.equals("Strong") == vault instanceof DeviceSecurityWeakVault)) || !deviceSecurityVault.getClass().equals(vault.getClass())) {
                if (vault instanceof DeviceSecurityStrongVault) {
                    DeviceSecurityStrongVault strongDeviceSecurityVault = (DeviceSecurityStrongVault) vault;
                    strongDeviceSecurityVault.setIsInvalidated(true);
                }
                if (vault instanceof DeviceSecurityWeakVault) {
                    DeviceSecurityWeakVault weakDeviceSecurityVault = (DeviceSecurityWeakVault) vault;
                    weakDeviceSecurityVault.setIsInvalidated(true);
                }
                // Make them regenerate the vault
                throw new MismatchedDeviceSecurityVault(vault.config);
            }
        }
    }

    protected void vaultManagerAppResumed(IdentityVaultConfig config) throws VaultError {
        VaultBase vault = getOrCreateVault(config);
        try {
            // Verification runs first, so a mismatched device-security vault never receives
            // appResumed and its error goes through handleError.
            verifyDeviceSecuritySettings(vault);
            vault.appResumed();
        } catch (VaultError error) {
            vault.handleError(error);
            throw error;
        }
    }

    private VaultBase getOrCreateVault(IdentityVaultConfig config) throws VaultError {
        return getOrCreateVault(config, false);
    }

    /**
     * Only a miss creates and registers a vault; an existing entry is returned even if the config
     * now asks for another type.
     */
    private VaultBase getOrCreateVault(IdentityVaultConfig config, boolean skipInitialize) throws VaultError {
        VaultBase vault;
        vault = vaults.get(config.key);
        if (vault == null) {
            vault = createVault(config, skipInitialize);
            vaults.put(config.key, vault);
        }
        return vault;
    }

    private VaultBase createVault(IdentityVaultConfig config) throws VaultError {
        return createVault(config, false);
    }

    private VaultBase createVault(IdentityVaultConfig config, boolean skipInitialize) throws VaultError {
        VaultBase vault;

        // Only the persisted-values name is used here, which is always "iv:<key>" whatever the
        // type.
        String sharedPreferencesName = (String) getVaultSharedPrefNameAndBiometricsCypherKey(config, this.activity).get("persistedValuesSharedPrefsName");

        String vaultType = VaultBase.getPersistedVaultType(sharedPreferencesName, this.activity);
        if (vaultType != null) {
            // Persisted values overwrite fields of the caller's config object itself, so a stored
            // type wins over the requested one.
            config.type = vaultType;
        }
        // get the deviceSecurity Type
        String deviceSecurityType = VaultBase.getPersistedVaultDeviceSecurityType(sharedPreferencesName, this.activity);
        if (deviceSecurityType != null) {
            config.deviceSecurityType = deviceSecurityType;
        }

        // A null type makes the switch throw NullPointerException; an unknown string gives a
        // VaultError.
        switch (config.type) {
            case "DeviceSecurity":
                vault = DeviceSecurityFactory.getDeviceSecurityVault(activity, config, Device.getInstance(), skipInitialize);
                break;
            case "SecureStorage":
                vault = new SecureStorageVault(config, this.activity);
                break;
            case "InMemory":
                vault = new InMemoryVault(config, this.activity);
                break;
            case "CustomPasscode":
                vault = new CustomPasscodeVault(config, this.activity);
                break;
            default:
                throw new VaultError("Vault Config type " + config.type + " is not a valid type");
        }
        return vault;
    }
}
