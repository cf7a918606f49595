/*
 * Persists location-sharing state in the private "worker_location_v1" preferences under three
 * keys. "lease" is encrypted with an AES-GCM key held in the Android Keystore, "status" is plain
 * JSON, and "stops" is a JSON object of pending-stop records keyed by owner. Every accessor
 * synchronizes on the static LOCK, so the separate vault instances created per call still
 * serialize. Writes use `commit()` and throw `IllegalStateException` when the write is not
 * persisted.
 */
package com.dalbetor.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class WorkerLocationVault {
  /**
   * Keystore alias of the lease key. A lease written under one alias cannot be read under another,
   * because `key(false)` throws when the alias is absent.
   */
  private static final String ALIAS = "com.dalbetor.workers.location.v1";
  static final Object LOCK = new Object();
  private final SharedPreferences prefs;

  WorkerLocationVault(Context context) {
    this.prefs = context.getSharedPreferences("worker_location_v1", Context.MODE_PRIVATE);
  }

  /**
   * Reads pass create=false, so decrypting never generates a fresh key that could not open the
   * stored value. Randomized encryption is required, which makes the cipher choose the IV itself.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS))
      return (SecretKey) store.getKey(ALIAS, null);
    if (!create)
      throw new IllegalStateException();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
  }

  void writeSecret(JSONObject lease) throws Exception {
    synchronized (LOCK) {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(true));
      // The fixed associated data binds the ciphertext to this purpose; decryption with different
      // associated data fails authentication.
      cipher.updateAAD("location-lease-v1".getBytes(StandardCharsets.UTF_8));
      // Stored as "base64(iv):base64(ciphertext with tag)". Base64 contains no colon, so the
      // separator is unambiguous.
      String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
          + Base64.encodeToString(cipher.doFinal(lease.toString().getBytes(StandardCharsets.UTF_8)),
              Base64.NO_WRAP);
      if (!prefs.edit().putString("lease", value).commit())
        throw new IllegalStateException();
    }
  }

  JSONObject readSecret() throws Exception {
    synchronized (LOCK) {
      String stored = prefs.getString("lease", null);
      if (stored == null)
        return null;
      // The limit of -1 keeps empty fields, so a value with a missing or extra colon fails the
      // two-part check instead of being silently trimmed.
      String[] parts = stored.split(":", -1);
      if (parts.length != 2)
        throw new IllegalStateException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag is expected. A tampered IV, ciphertext or associated data makes `doFinal`
      // throw rather than return altered JSON.
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      cipher.updateAAD("location-lease-v1".getBytes(StandardCharsets.UTF_8));
      return new JSONObject(
          new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }
  }

  void clearSecret() {
    synchronized (LOCK) {
      if (!prefs.edit().remove("lease").commit())
        throw new IllegalStateException();
    }
  }

  /**
   * A missing or unparseable status yields an empty object instead of an error.
   */
  JSONObject status() {
    synchronized (LOCK) {
      try {
        return new JSONObject(prefs.getString("status", "{}"));
      } catch (Exception e) {
        return new JSONObject();
      }
    }
  }

  void status(JSONObject value) {
    synchronized (LOCK) {
      if (!prefs.edit().putString("status", value.toString()).commit())
        throw new IllegalStateException();
    }
  }

  /**
   * Returns null when the owner has no record, but unlike `status()` it throws
   * `IllegalStateException` if the stored map cannot be parsed.
   */
  JSONObject pending(String ownerKey) {
    synchronized (LOCK) {
      try {
        return new JSONObject(prefs.getString("stops", "{}")).optJSONObject(ownerKey);
      } catch (Exception e) {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * Null removes the owner's record. A new owner is refused once 20 owners are stored, while
   * replacing an existing record is allowed even at 20. Every failure, the cap included, surfaces
   * as `IllegalStateException`.
   */
  void pending(String ownerKey, JSONObject value) {
    synchronized (LOCK) {
      try {
        JSONObject all = new JSONObject(prefs.getString("stops", "{}"));
        if (value == null)
          all.remove(ownerKey);
        else {
          if (!all.has(ownerKey) && all.length() >= 20)
            throw new IllegalStateException();
          all.put(ownerKey, value);
        }
        if (!prefs.edit().putString("stops", all.toString()).commit())
          throw new IllegalStateException();
      } catch (Exception e) {
        throw new IllegalStateException();
      }
    }
  }
}
