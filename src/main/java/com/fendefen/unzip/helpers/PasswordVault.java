/*
 * Keeps up to fifty recently used passwords in private SharedPreferences, each encrypted with an
 * AES-GCM key held in the Android Keystore. The stored form is a JSON array of Base64
 * "iv:ciphertext" strings, newest first. List decrypts every entry and rewrites the array without
 * the ones that fail. Add and Remove call List before reading the raw array, so both lists line up
 * index by index. Clear drops the stored array but leaves the Keystore key in place.
 */
package com.fendefen.unzip.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public class PasswordVault {

    private static final String PrefsName = "password_vault";
    private static final String PrefsKey = "entries";
    private static final String KeyAlias = "7z_password_vault";
    /**
     * This is the cap on stored entries, and Add drops the oldest ones beyond it.
     */
    private static final int MaxEntries = 50;

    public static boolean Add(Context context, String password) {
        if (password == null || password.isEmpty()) return false;
        try {
            ArrayList<String> plain = List(context);
            // List runs first because it prunes undecryptable entries. That keeps plain and stored
            // aligned, so an index found in one removes the matching entry in the other.
            ArrayList<String> stored = readStored(context);

            int existingIndex = plain.indexOf(password);
            // A repeated password is moved rather than duplicated: if it sits at index 3, it is
            // removed here and re-added at index 0, leaving the count unchanged.
            if (existingIndex >= 0) stored.remove(existingIndex);

            stored.add(0, encrypt(password));

            // With 50 entries already stored, a new password makes 51, and the oldest one at the
            // end is dropped.
            while (stored.size() > MaxEntries) {
                stored.remove(stored.size() - 1);
            }
            writeStored(context, stored);
            return true;
        } catch (Exception e) {
            // Any failure before the write, such as a Keystore or cipher error, reports false
            // without saving the new entry.
            return false;
        }
    }

    public static void Clear(Context context) {
        prefs(context).edit().remove(PrefsKey).apply();
    }

    public static ArrayList<String> List(Context context) {
        ArrayList<String> passwords = new ArrayList<>();
        ArrayList<String> stored = readStored(context);
        ArrayList<String> survivors = new ArrayList<>();
        for (String entry : stored) {
            try {
                passwords.add(decrypt(entry));
                survivors.add(entry);
            } catch (Exception ignored) {
            }
        }
        if (survivors.size() != stored.size()) {
            // Prune any entries that no longer decrypt.
            writeStored(context, survivors);
        }
        return passwords;
    }

    public static void Remove(Context context, String password) {
        ArrayList<String> plain = List(context);
        ArrayList<String> stored = readStored(context);
        // A password not in the list gives -1, and nothing is written.
        int index = plain.indexOf(password);
        if (index >= 0 && index < stored.size()) {
            stored.remove(index);
            writeStored(context, stored);
        }
    }

    private static String decrypt(String entry) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Base64 output never contains ':', so the split yields the IV and the ciphertext. A
        // malformed entry throws here, and List then treats it as undecryptable.
        String[] parts = entry.split(":");
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag must match, so a changed ciphertext or a replaced key makes doFinal
        // throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] plain = cipher.doFinal(ciphertext);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static String encrypt(String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates a fresh random one for each encryption. It
        // is read back and stored beside the ciphertext because decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }

    private static SecretKey getKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is created only on first use, and later calls load it under the same alias, so
        // every stored entry depends on that one key.
        if (keyStore.containsAlias(KeyAlias)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KeyAlias, null)).getSecretKey();
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
            // transformation used by encrypt and decrypt.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KeyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return keyGenerator.generateKey();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    private static ArrayList<String> readStored(Context context) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing preference reads as "[]". A parse error returns the entries read before
            // it, possibly none.
            JSONArray array = new JSONArray(prefs(context).getString(PrefsKey, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (Exception ignored) {
        }
        return list;
    }

    private static void writeStored(Context context, ArrayList<String> values) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following readStored sees the new array.
        prefs(context).edit().putString(PrefsKey, new JSONArray(values).toString()).apply();
    }
}
