/*
 * Keeps the vault's master passcode in memory while unlocked and stores it encrypted under the
 * "mk" preference. The passcode comes either from setupEncryption, which creates a new one with
 * PairedAESKeysHelper, or from setMasterKeyCipher, which decrypts the stored entry with a cipher
 * the caller supplies. Two stored formats exist: a paired-key format used when both keystore
 * aliases are present, and an older CryptoData format. An unlock that uses a cipher moves the
 * older format to the paired one. The invalidated flag blocks unlock and storeData, and lock and
 * clear drop the in-memory cipher and passcode.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityStrongVault extends VaultBase {

    /**
     * Set from outside through setIsInvalidated; while it is true, unlock and storeData throw
     * MismatchedDeviceSecurityVault.
     */
    protected boolean invalidated = false;
    /**
     * Non-null only after setMasterKeyCipher; unlock uses it to choose between first-time setup
     * and unlocking an existing vault.
     */
    protected Cipher masterKeyCipher;
    protected String masterPasscode;

    public DeviceSecurityStrongVault(IdentityVaultConfig config, AppCompatActivity activity) {
        super(config, activity);
    }

    public void setIsInvalidated(boolean isInvalidated) {
        invalidated = isInvalidated;
    }

    protected boolean isAESPairedKeyEncrypted() throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs load(null) before it can be queried; any keystore failure is
            // rethrown as a VaultError.
            keyStore.load(null);

            boolean hasEncryptKey = keyStore.containsAlias(biometricCypherKey + "-encrypt_key");
            boolean hasDecryptKey = keyStore.containsAlias(biometricCypherKey + "-decrypt_key");

            // Both aliases are required; a single leftover alias counts as the older format.
            return hasEncryptKey && hasDecryptKey;
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    @Override
    public void clear() throws VaultError {
        super.clear();
        masterKeyCipher = null;
        masterPasscode = null;
        invalidated = false;
        // Runs after super.clear, and removes the paired keys only when both of them exist.
        if (isAESPairedKeyEncrypted()) {
            BiometricCipherHelper.removeKey(biometricCypherKey + "-encrypt_key");
            BiometricCipherHelper.removeKey(biometricCypherKey + "-decrypt_key");
        }
    }

    @Override
    public void lock(boolean isAutomatedLock) {
        // The in-memory secrets are dropped before the base lock runs, so the locked vault holds
        // no passcode.
        masterKeyCipher = null;
        masterPasscode = null;
        super.lock(isAutomatedLock);
    }

    @Override
    public void unlock(boolean isInitialUnlock) throws VaultError {
        // First, do early returns incase unlock() was called incorrectly.
        if (!isLocked()) {
            return;
        }

        if (!doesVaultExist() && !isInitialUnlock) {
            return;
        }

        if (invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }

        // Example: an empty vault with nothing stored passes the check below and goes on to
        // setupEncryption and the base unlock; stored data with no pending vault throws
        // MissingBiometricsError.
        if (masterKeyCipher == null) {
            boolean isEmpty = isEmpty();
            Boolean didStartPendingVault = StateStore.pendingVault != null;
            // Without a cipher, only a new empty vault or a pending vault can be set up here
            if ((!isEmpty || doesVaultExist()) && !didStartPendingVault) {
                throw new MissingBiometricsError();
            }
            // With a pending vault, a new "mk" entry is still written, but the base unlock is
            // skipped.
            setupEncryption();
            if (!didStartPendingVault) {
                super.unlock(isInitialUnlock);
            }
        } else {
            // The migration below runs only after the base unlock succeeds, so a failed unlock
            // leaves the older key and entry in place.
            super.unlock(isInitialUnlock);
            // Migration from old keychain storage to new biometric credential storage
            if (!isAESPairedKeyEncrypted()) {
                // Remove old biometric key
                BiometricCipherHelper.removeKey(biometricCypherKey);
                // Setup new paired AES encryption
                setupEncryption();
                // Save the data using the new encryption
                storeData();
            }
        }
    }

    @Override
    protected void storeData() throws VaultError {
        // Writes are refused while invalidated, the same check unlock makes.
        if (invalidated) {
            throw new MismatchedDeviceSecurityVault(config);
        }
        super.storeData();
    }

    private void setupEncryption() throws VaultError {
        long t = System.nanoTime();
        // Each call creates a new passcode and overwrites "mk"; apply writes to disk
        // asynchronously, but the in-memory preferences update at once, so later reads in this
        // process see the new value.
        this.masterPasscode = PairedAESKeysHelper.generateSecurePassword();
        String encryptedPasscode = PairedAESKeysHelper.encryptMasterPasscode(this.biometricCypherKey, config.deviceSecurityType, this.masterPasscode);
        SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mk", encryptedPasscode);
        editor.apply();
        Log.i("IV", "DeviceSecurityStrongVault setupEncryption() took: " + (System.nanoTime() - t) / 1000000 + "ms");
    }

    @Override
    protected void clearStoredData() throws VaultError {
        SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The master passcode entry is removed before the base data is cleared.
        editor.remove("mk");
        editor.apply();
        super.clearStoredData();
    }

    /**
     * The cipher decrypts when an "mk" entry exists and encrypts a new passcode when the older
     * format has none, so its mode must match what is stored; doesMasterPasscodeExist and
     * getIVString show what that is.
     */
    public void setMasterKeyCipher(Cipher cipher) throws VaultError {
        masterKeyCipher = cipher;
        if (isAESPairedKeyEncrypted()) {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
                String savedData = prefs.getString("mk", null);
                if (savedData == null) {
                    // There's no master password saved, so we can't read it
                    throw new Exception("No master passcode entry found");
                }
                // if we do have saved master password we need to read and decrypt it
                JSONObject json = new JSONObject(savedData);
                String base64EncryptedMasterPasscode = json.getString("encryptedPassword");
                byte[] encryptedPasscode = PairedAESKeysHelper.decodeBase64StringToBytes(base64EncryptedMasterPasscode);
                byte[] decryptedPasscode = cipher.doFinal(encryptedPasscode);
                // In the paired format the passcode is the Base64 text of the decrypted bytes,
                // while the older format below decodes them as UTF-8.
                this.masterPasscode = Base64.encodeToString(decryptedPasscode, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                throw new VaultError(e.getLocalizedMessage());
            }
        } else {
            // Older format: when no entry exists, a new random passcode is created, encrypted with
            // this same cipher and stored.
            String mp = loadMasterPasscode(cipher);
            if (mp != null) {
                masterPasscode = mp;
            } else {
                masterPasscode = getRandomPasscode();
                storeMasterPasscode(masterPasscode);
            }
        }
    }

    public boolean doesMasterPasscodeExist() {
        SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
        String value = prefs.getString("mk", null);
        // True for either stored format, since both use the "mk" key.
        return value != null;
    }

    public String getIVString() throws VaultError {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String jsonCryptoData = prefs.getString("mk", null);
            // Returns null when nothing is stored; an entry without an "iv" field throws, and the
            // error is rethrown as a VaultError.
            if (jsonCryptoData == null) return null;

            JSONObject data = new JSONObject(jsonCryptoData);
            return data.getString("iv");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    public CryptoData getMasterKeyCryptoData() throws VaultError {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            String jsonCryptoData = prefs.getString("mk", null);
            // Returns null when no entry exists; otherwise CryptoData.create parses the stored
            // JSON.
            if (jsonCryptoData == null) return null;
            return CryptoData.create(jsonCryptoData);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    private String loadMasterPasscode(Cipher cipher) throws VaultError {
        try {
            CryptoData cryptoData = getMasterKeyCryptoData();
            if (cryptoData == null) return null;

            // Any failure here, such as a cipher in the wrong mode, is rethrown as a VaultError.
            byte[] raw = cipher.doFinal(cryptoData.data);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    private String getRandomPasscode() {
        SecureRandom random = new SecureRandom();
        // Draws 64 characters uniformly from a 70-character alphabet (26 + 26 + 10 + 8 symbols),
        // about 392 bits in all.
        int passCodeLength = 64;
        String codeOptions = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*";
        int optionCount = codeOptions.length();

        StringBuilder result = new StringBuilder(passCodeLength);
        for (int i = 0; i < passCodeLength; i++) {
            int index = random.nextInt(optionCount);
            result.append(codeOptions.charAt(index));
        }

        return result.toString();
    }

    private void storeMasterPasscode(String passcode) throws VaultError {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(dataSharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The IV is read from the cipher and stored beside the ciphertext in the CryptoData
            // JSON, with the third CryptoData field left empty.
            byte[] iv = masterKeyCipher.getIV();
            byte[] plainData = passcode.getBytes(StandardCharsets.UTF_8);

            // Encrypt the master key
            byte[] encryptedMasterKey = masterKeyCipher.doFinal(plainData);

            String data = CryptoData.create(encryptedMasterKey, iv, new byte[0]).toJSON();
            editor.putString("mk", data);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    @Override
    protected String getVaultStrength() {
        // Constant labels for this vault kind; the Weak variant returns the same DeviceSecurity
        // type with strength "Weak".
        return "Strong";
    }

    @Override
    protected String getVaultType() {
        return "DeviceSecurity";
    }
}
