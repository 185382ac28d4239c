/*
 * Encrypts and decrypts strings with an AES-GCM key kept in the Android keystore under a
 * caller-chosen alias, creating the key on first use. The IV of each encryption is stored
 * Base64-encoded in the default SharedPreferences under ivKey, and decryption reads it back from
 * there. A ciphertext can therefore only be decrypted with the IV saved by the latest encryption
 * under that ivKey. Ciphertext is passed in and out as Base64.
 */
package com.telberex.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import com.zalvovan.Log;

import java.security.KeyStore;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyStoreManager {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * The cipher is put in encrypt mode without an IV, so the keystore picks a fresh random one,
     * which is read back with getIV and saved. Each call overwrites the IV stored under ivKey.
     */
    public static String EncByKeyStoreKey(Context context, String alias, String ivKey, String plainText) throws Exception {
        byte[] encrypted;
        if (!IsExistKey(alias)) {
            GenerateKey(alias);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(1, GetStoreKey(alias));
        byte[] emptyResult = {0};
        // Empty plain text isn't run through the cipher; a single zero byte is encoded instead,
        // yet the new IV is still saved.
        if (plainText.isEmpty()) {
            encrypted = emptyResult;
        } else {
            // getBytes here and new String in decryption both use the platform default charset.
            encrypted = cipher.doFinal(plainText.getBytes());
        }
        SetIVRepository(context, ivKey, cipher.getIV());
        return Base64.encodeToString(encrypted, 0);
    }

    /**
     * Any failure, such as a wrong key, altered ciphertext or a mismatched IV, is caught and
     * reported as an empty string, the same result as for empty input.
     */
    public static String DecByKeyStoreKey(Context context, String alias, String ivKey, String encryptedText) throws Exception {
        byte[] decrypted;
        if (!IsExistKey(alias)) {
            GenerateKey(alias);
        }
        try {
            if (encryptedText.isEmpty()) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = GetIVRepository(context, ivKey);
            if (iv.length <= 0) {
                return "";
            }
            // Decrypt mode with a 128-bit authentication tag and the stored IV.
            cipher.init(2, GetStoreKey(alias), new GCMParameterSpec(128, iv));
            decrypted = cipher.doFinal(Base64.decode(encryptedText, 0));
            return new String(decrypted);
        } catch (Exception e) {
            Log.d("KeyStoreManager", "DecByKeyStoreKey Exception");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Removes only the stored IV, so the matching ciphertext can no longer be decrypted; the
     * keystore key under alias stays, and is created if it was missing.
     */
    public static void DeleteStoreKey(Context context, String alias, String ivKey) throws Exception {
        if (!IsExistKey(alias)) {
            GenerateKey(alias);
        }
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String encodedIv = defaultSharedPreferences.getString(ivKey, null);
            if (encodedIv == null || encodedIv.isEmpty()) {
                return;
            }
            defaultSharedPreferences.edit().remove(ivKey).apply();
        } catch (Exception e) {
            Log.d("KeyStoreManager", "DeleteStoreKey Exception");
            e.printStackTrace();
        }
    }

    /**
     * load(null) opens the Android keystore without a password, then the alias list is scanned for
     * an exact match.
     */
    private static boolean IsExistKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            if (aliases.nextElement().equals(alias)) {
                return true;
            }
        }
        return false;
    }

    private static void GenerateKey(String alias) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);
        // Purpose 3 combines encrypt and decrypt; the GCM block mode and no padding match
        // TRANSFORMATION.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        keyGenerator.generateKey();
    }

    private static SecretKey GetStoreKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        // The cast expects the alias to hold a secret key, as GenerateKey creates.
        return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
    }

    private static void SetIVRepository(Context context, String ivKey, byte[] iv) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(ivKey, Base64.encodeToString(iv, 0));
        edit.apply();
    }

    private static byte[] GetIVRepository(Context context, String ivKey) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedIv = defaultSharedPreferences.getString(ivKey, null);
        if (encodedIv.isEmpty()) {
            return new byte[0];
        }
        return Base64.decode(encodedIv, 0);
    }
}
