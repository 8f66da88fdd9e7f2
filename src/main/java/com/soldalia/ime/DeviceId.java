/*
 * Produces a 32-character lowercase hex device id, cached per process and stored in private
 * SharedPreferences with its source. get() prefers a stored hardware digest, then a fresh digest
 * of the MediaDrm device-unique-id property, then a stored fallback, and only then a new random
 * UUID. The hardware digest is a prefixed SHA-256 cut to 16 bytes; display shows an id as
 * uppercase 8-4-4-4-12 groups.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** Device identity that prefers Widevine and survives transient enumeration failures. */
final class DeviceId {
  private static final String PREF_NAME = "device_identity";
  private static final String KEY_ID = "id";
  private static final String KEY_SOURCE = "source";
  private static final String SOURCE_WIDEVINE = "widevine";
  private static final String SOURCE_FALLBACK = "fallback";
  private static final UUID WIDEVINE_UUID =
      new UUID(-1301668207276963122L, -6645017420763422227L);
  /**
   * Holds only a valid 32-character id; volatile so the unlocked fast path in get() sees ids
   * published under the lock.
   */
  private static volatile String cachedId;

  private DeviceId() {}

  static String get(Context context) {
    String cached = cachedId;
    if (cached != null && cached.length() == 32) return cached;
    // A null context yields an empty string and caches nothing.
    if (context == null) return "";
    synchronized (DeviceId.class) {
      // Checked again under the lock in case another thread finished while this one waited.
      cached = cachedId;
      if (cached != null && cached.length() == 32) return cached;

      Context appContext = context.getApplicationContext();
      SharedPreferences prefs =
          (appContext == null ? context : appContext).getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      String stored = normalize(prefs.getString(KEY_ID, ""));
      String source = prefs.getString(KEY_SOURCE, "");
      // A stored hardware digest is reused as is.
      if (stored.length() == 32 && SOURCE_WIDEVINE.equals(source)) {
        return cachedId = stored;
      }

      // Prefer a fresh hardware digest; if it is unavailable, keep any stored fallback identity.
      String widevine = readWidevineDigest();
      if (widevine.length() == 32) {
        prefs.edit().putString(KEY_ID, widevine).putString(KEY_SOURCE, SOURCE_WIDEVINE).apply();
        return cachedId = widevine;
      }

      // Keeps the same fallback id across processes when the hardware read fails, rather than
      // generating a new one.
      if (stored.length() == 32) return cachedId = stored;

      String fallback = UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString(KEY_ID, fallback).putString(KEY_SOURCE, SOURCE_FALLBACK).apply();
      return cachedId = fallback;
    }
  }

  static String display(Context context) {
    return formatDisplay(get(context));
  }

  static String formatDisplay(String normalizedId) {
    String id = normalize(normalizedId);
    // Invalid ids come back unchanged, or as an empty string for null.
    if (id.length() != 32) return normalizedId == null ? "" : normalizedId;
    String upper = id.toUpperCase(Locale.ROOT);
    return upper.substring(0, 8) + '-' + upper.substring(8, 12) + '-'
        + upper.substring(12, 16) + '-' + upper.substring(16, 20) + '-'
        + upper.substring(20, 32);
  }

  static String normalize(String value) {
    if (value == null) return "";
    // Accepts dashed or uppercase input; example: an uppercase 8-4-4-4-12 id becomes its 32
    // lowercase hex digits. Any other length or a non-hex char yields an empty string.
    String id = value.trim().replace("-", "").toLowerCase(Locale.ROOT);
    if (id.length() != 32) return "";
    for (int i = 0; i < id.length(); ++i) {
      char c = id.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return "";
    }
    return id;
  }

  static String hashHardwareBytes(byte[] value) {
    if (value == null || value.length == 0) return "";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The fixed prefix is hashed before the hardware bytes, so the id differs from a plain
      // SHA-256 of them.
      digest.update("soldalia-device-v1:".getBytes(StandardCharsets.UTF_8));
      byte[] hash = digest.digest(value);
      StringBuilder out = new StringBuilder(32);
      // Only the first 16 of the 32 hash bytes are kept, two hex digits each with a leading zero
      // below 16, giving 32 characters; example: byte 0x0a becomes 0a.
      for (int i = 0; i < 16; ++i) {
        int b = hash[i] & 0xff;
        if (b < 16) out.append('0');
        out.append(Integer.toHexString(b));
      }
      return out.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private static String readWidevineDigest() {
    if ("robolectric".equals(Build.FINGERPRINT)) return "";
    MediaDrm drm = null;
    try {
      drm = new MediaDrm(WIDEVINE_UUID);
      return hashHardwareBytes(drm.getPropertyByteArray("deviceUniqueId"));
    } catch (Throwable ignored) {
      return "";
    } finally {
      if (drm != null) {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drm.release();
          } else {
            drm.release();
          }
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Drops the process cache so the next get() reads preferences again.
   */
  static void clearCacheForTest() {
    cachedId = null;
  }
}
