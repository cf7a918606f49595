/*
 * Stores string values for the web side, encrypted under one AES key held in the Android Keystore.
 * set creates the key on first use, encrypts with a fresh IV and the key name as AAD, and commits
 * "iv:ciphertext" to private preferences. get splits that text and decrypts it with the same key
 * name, resolving null for a missing entry. remove deletes only the entry and never touches the
 * key. Blank keys, or a blank value in set, are rejected as SECURE_STORAGE_INVALID before any
 * storage is touched.
 */
package com.dalbetor.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Encrypted key-value storage. Each value is AES-GCM encrypted with a Keystore key, using its key
 * name as AAD, and kept as "base64(iv):base64(ciphertext with tag)" in private preferences.
 */
@CapacitorPlugin(name = "WorkerSecureStorage")
public final class WorkerSecureStoragePlugin extends Plugin {
    /**
     * The one key shared by every entry; a different alias would make get fail on all existing
     * values, because reads never create a key.
     */
    private static final String ALIAS = "com.dalbetor.workers.secure.v1";

    private SharedPreferences prefs() {
        // Entries are keyed by the caller's key name unchanged, so two plugins or calls using the
        // same name share one entry.
        return getContext().getSharedPreferences("worker_secure_storage_v1", Context.MODE_PRIVATE);
    }

    // Reads pass false: without the key nothing stored can be decrypted, so none is made to read.
    private static SecretKey secretKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded before use; it takes no stream or password, hence null.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key allows only GCM without padding and requires randomized encryption, so set lets
        // the cipher choose the IV and reads it back with getIV after init.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key"), value = call.getString("value");
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            call.reject("Dato no válido.", "SECURE_STORAGE_INVALID");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(true));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            // Both parts are NO_WRAP Base64, whose alphabet has no ':', so get's split finds
            // exactly these two parts.
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // commit rather than apply, so a write that does not reach storage is rejected instead
            // of resolved.
            if (!prefs().edit().putString(key, stored).commit()) throw new IllegalStateException();
            call.resolve();
        } catch (Exception e) {
            call.reject("No se ha podido guardar el dato de forma segura.", "SECURE_STORAGE_FAILED");
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("Dato no válido.", "SECURE_STORAGE_INVALID");
            return;
        }
        try {
            String stored = prefs().getString(key, null);
            JSObject result = new JSObject();
            if (stored == null) {
                // A missing entry is a normal answer, not an error.
                result.put("value", JSONObject.NULL);
            } else {
                // Limit -1 keeps empty parts; text without ':' gives one part, and parts[1] then
                // throws, which the catch reports as SECURE_STORAGE_FAILED.
                String[] parts = stored.split(":", -1);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit tag, so altered data, another key name or another key fails at doFinal.
                cipher.init(Cipher.DECRYPT_MODE, secretKey(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
                result.put("value", new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("No se ha podido leer el dato guardado.", "SECURE_STORAGE_FAILED");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("Dato no válido.", "SECURE_STORAGE_INVALID");
            return;
        }
        // Removing a key that was never set still commits and resolves.
        if (!prefs().edit().remove(key).commit()) {
            call.reject("No se ha podido borrar el dato guardado.", "SECURE_STORAGE_FAILED");
            return;
        }
        call.resolve();
    }
}
