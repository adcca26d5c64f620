package com.lanvaria.IdentityVault;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * The master passcode of a DeviceSecurityStrongVault is kept under one AES key imported twice into
 * the AndroidKeyStore: "<alias>-encrypt_key" encrypts without authentication, and
 * "<alias>-decrypt_key" decrypts only in a cipher that the user has authenticated with the
 * vault's device security.
 */
public class PairedAESKeysHelper {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * 32 random bytes, base64: the form in which setMasterKeyCipher gets the passcode back.
     */
    public static String generateSecurePassword() {
        // 32 bytes give a 44-character base64 string under NO_WRAP.
        byte[] password = new byte[32];
        new SecureRandom().nextBytes(password);
        return Base64.encodeToString(password, Base64.NO_WRAP);
    }

    /**
     * Encrypts the passcode's bytes with the encrypt key, creating the pair first where it is
     * missing; gives the JSON of "encryptedPassword" and "iv" (base64).
     */
    public static String encryptMasterPasscode(String alias, String deviceSecurityType, String masterPasscode) throws VaultError {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // If either alias is missing, both are imported again, so the pair always holds the
            // same key; setEntry overwrites an existing entry.
            if (!keyStore.containsAlias(alias + "-encrypt_key") || !keyStore.containsAlias(alias + "-decrypt_key")) {
                importKeyPair(keyStore, alias, deviceSecurityType);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed: the keystore picks a random one, which is read back with getIV
            // below.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(alias + "-encrypt_key", null));
            // The passcode must be base64, as generateSecurePassword makes it; GCM appends its tag
            // to the ciphertext.
            byte[] encrypted = cipher.doFinal(decodeBase64StringToBytes(masterPasscode));

            JSONObject json = new JSONObject();
            json.put("encryptedPassword", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            json.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            return json.toString();
        } catch (Exception e) {
            // Every failure, a bad base64 passcode included, surfaces as UnexpectedKeystoreError.
            throw new UnexpectedKeystoreError(e.getLocalizedMessage());
        }
    }

    public static byte[] decodeBase64StringToBytes(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    private static void importKeyPair(KeyStore keyStore, String alias, String deviceSecurityType) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        generator.init(256);
        // One generated key, wrapped once and imported under both aliases.
        KeyStore.SecretKeyEntry key = new KeyStore.SecretKeyEntry(generator.generateKey());

        // Any type other than the two named ones, "Both" included, accepts strong biometrics or
        // the device credential.
        int authenticators = KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;
        if ("Biometrics".equals(deviceSecurityType)) {
            authenticators = KeyProperties.AUTH_BIOMETRIC_STRONG;
        } else if ("SystemPasscode".equals(deviceSecurityType)) {
            authenticators = KeyProperties.AUTH_DEVICE_CREDENTIAL;
        }
        keyStore.setEntry(alias + "-encrypt_key", key, new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        keyStore.setEntry(alias + "-decrypt_key", key, new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, authenticators)
                .build());
    }
}
