/*
 * Encryption seals the text once with a passcode-derived key when a passcode is given, then seals
 * the result again with the keystore key. Decryption opens the layers in reverse order, reading
 * the inner salt from the inner envelope. Envelopes pass between the layers as JSON strings, built
 * by toJSON and read back by create(String). Each seal stores the iv that its cipher chose, so
 * nothing but the key and, for the inner layer, the passcode has to be kept elsewhere.
 */
package com.lanvaria.IdentityVault;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AES-GCM ciphertext with its iv and salt, stored as a JSON envelope of exactly "data", "iv" and
 * "salt" (base64). The outer envelope is sealed with the AndroidKeyStore key named by keyName,
 * created on first use, and has an empty salt. With a passcode, the text inside it is a second
 * envelope, sealed with a key derived from the passcode over its salt; a decrypt without the
 * passcode gives that inner envelope back.
 */
public class CryptoData {
    /**
     * GCM authenticates the data, so a wrong key or altered bytes fail at doFinal instead of
     * giving garbled text.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * Changing this count derives a different key from the same passcode, so envelopes sealed
     * before could no longer be opened.
     */
    private static final int PASSCODE_ITERATIONS = 10000;

    public final byte[] data;
    public final byte[] iv;
    public final byte[] salt;

    private CryptoData(byte[] data, byte[] iv, byte[] salt) {
        this.data = data;
        this.iv = iv;
        this.salt = salt;
    }

    public static CryptoData create(byte[] data, byte[] iv, byte[] salt) {
        return new CryptoData(data, iv, salt);
    }

    /**
     * A missing field makes getString throw JSONException, which decrypt reports as a VaultError.
     */
    public static CryptoData create(String json) throws JSONException {
        JSONObject envelope = new JSONObject(json);
        return new CryptoData(decode(envelope.getString("data")), decode(envelope.getString("iv")), decode(envelope.getString("salt")));
    }

    public String toJSON() throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("data", encode(data));
        envelope.put("iv", encode(iv));
        envelope.put("salt", encode(salt));
        return envelope.toString();
    }

    public static String encrypt(String keyName, String plainText, String passcode, Context context) throws VaultError {
        try {
            String text = plainText;
            if (passcode != null) {
                // A fresh random salt on each call gives a different passcode key every time, even
                // for the same passcode.
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                text = seal(passcodeKey(passcode, salt), plainText, salt);
            }
            // The outer layer needs no salt because its key comes from the keystore, not from a
            // passcode.
            return seal(keystoreKey(keyName), text, new byte[0]);
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    /**
     * A key that does not open the envelope (a wrong passcode) gives AuthFailedError.
     */
    public static String decrypt(String keyName, String encrypted, String passcode, Context context) throws VaultError {
        try {
            String text = open(keystoreKey(keyName), create(encrypted));
            if (passcode == null) {
                return text;
            }
            // Without a passcode, decrypt returns the text above unopened, so this second parse
            // only runs for passcode vaults.
            CryptoData inner = create(text);
            return open(passcodeKey(passcode, inner.salt), inner);
        } catch (AEADBadTagException e) {
            throw new AuthFailedError();
        } catch (Exception e) {
            throw new VaultError(e.getLocalizedMessage());
        }
    }

    private static String seal(SecretKey key, String text, byte[] salt) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No iv is passed, so the cipher generates one, and getIV reads it back into the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return create(encrypted, cipher.getIV(), salt).toJSON();
    }

    private static String open(SecretKey key, CryptoData envelope) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The tag length must match the one used when sealing, and the iv must be the one stored
        // with the data.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, envelope.iv));
        return new String(cipher.doFinal(envelope.data), StandardCharsets.UTF_8);
    }

    private static SecretKey passcodeKey(String passcode, byte[] salt) throws Exception {
        // This derives a 256-bit AES key. The same passcode and salt always give the same key,
        // which is how decrypt recreates it.
        PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), salt, PASSCODE_ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES);
    }

    /**
     * The first call for an alias creates the key, and later calls load it. If the key is deleted,
     * for example by BiometricCipherHelper.removeKey, a new key is generated, and opening older
     * envelopes then fails the tag check.
     */
    private static SecretKey keystoreKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * NO_WRAP keeps the base64 on one line inside the JSON, and decode uses the same flag.
     */
    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
