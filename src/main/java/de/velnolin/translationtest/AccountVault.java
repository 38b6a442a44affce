/*
 * Keeps a single string encrypted with AES-GCM under a key held in the Android Keystore. The
 * Base64 ciphertext and IV are stored side by side in private SharedPreferences. save encrypts the
 * value and commits both entries together, load reads them back and decrypts them, and clear wipes
 * the preferences. The key is created lazily on first use by either load or save and then reused
 * through its alias. Clearing the preferences does not delete the key.
 */
package de.velnolin.translationtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

interface AccountVault {
    String load() throws Exception;
    void save(String value) throws Exception;
    void clear();

    final class Protected implements AccountVault {
        private static final String ALIAS = "velnolin-private-account-test-v1";
        private final SharedPreferences prefs;

        Protected(Context context) {
            prefs = context.getSharedPreferences("account-test-session-encrypted-v1", Context.MODE_PRIVATE);
        }

        /**
         * Returns the existing key under ALIAS, or else generates a 256-bit AES key restricted to
         * GCM with no padding. Keystore entries are read with a null password.
         */
        private SecretKey key() throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return generator.generateKey();
        }

        @Override
        public String load() throws Exception {
            String encoded = prefs.getString("ciphertext", null);
            String iv = prefs.getString("iv", null);
            // A missing ciphertext or IV means nothing was saved or the store was cleared, and the
            // result is null rather than an error.
            if (encoded == null || iv == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit authentication tag. If the stored data was altered or the key
            // changed, doFinal throws instead of returning text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }

        @Override
        public void save(String value) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each save, which is read
            // back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // commit writes synchronously and reports success, so a failed write surfaces to the
            // caller as an IOException.
            if (!prefs.edit().putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).commit()) {
                throw new IOException("secure-storage-failed");
            }
        }

        @Override
        public void clear() {
            // apply writes asynchronously and reports no failure.
            prefs.edit().clear().apply();
        }
    }
}
