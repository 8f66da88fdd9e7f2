/*
 * Keeps a per-device, per-channel map of server feature switches. refreshAsync fetches it on a
 * background thread, at most once every four hours unless forced. applyResponseJson checks the
 * response, stores the map in the "feature_flags" preferences with device id, channel and time,
 * and swaps the in-memory snapshot. It also mirrors translation, dictation and glide into the
 * "appearance" preferences. all serves the snapshot or reloads it, giving an empty map when the
 * stored device id or channel don't match; enabled and activeNames read from it.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Tracks the remote feature-switch map cached per device and channel.
 */
final class FeatureFlags {
    private static final String PREF_NAME = "feature_flags";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_DEVICE = "device_id";
    private static final String KEY_MAP = "features";
    private static final String KEY_UPDATED = "updated_at";
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 4L * 60L * 60L * 1000L;
    private static final String ENDPOINT =
            "https://stats-host.example/api/stats/features";

    /**
     * Set while a fetch thread runs, so refreshAsync starts at most one at a time.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean();

    private FeatureFlags() {}

    /** Translation is off unless granted; other features default to available. */
    static boolean available(SharedPreferences preferences, String featureKey) {
        // Translation needs an explicit grant and defaults to off; any other key counts as
        // available unless stored as false.
        if ("translation".equals(featureKey)) {
            return preferences.getBoolean("featureAllowed.translationGranted", false);
        }
        return preferences.getBoolean("featureAllowed." + featureKey, true);
    }

    private static final class Snapshot {
        final String deviceId;
        final Map<String, Boolean> map;
        Snapshot(String deviceId, Map<String, Boolean> map) {
            this.deviceId = deviceId;
            this.map = map;
        }
    }

    /**
     * Keyed by device id only. all reads it once into a local so the id test and the returned map
     * come from the same object.
     */
    private static volatile Snapshot snapshot;

    /** Packages ending in .test or .diagnostic use the test channel. */
    static String channel(String packageName) {
        // A null package or any other suffix gives "stable".
        return (packageName != null && (packageName.endsWith(".test")
                || packageName.endsWith(".diagnostic"))) ? "test" : "stable";
    }

    /**
     * Return a remotely-controlled feature flag.
     * 返回远程功能开关；未缓存或服务器未开启时全部关闭。
     */
    static boolean enabled(Context context, String feature) {
        if (context == null || feature == null || feature.isEmpty()) return false;
        // Missing keys, false values and a map that couldn't be loaded all give false.
        return Boolean.TRUE.equals(all(context).get(feature));
    }

    /**
     * Return cached feature flags.
     * 读取缓存功能开关。
     */
    static Map<String, Boolean> all(Context context) {
        if (context == null) return Collections.emptyMap();
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        final String deviceId = DeviceId.get(appContext);
        final Snapshot s = snapshot;
        // The channel is checked only when reloading from preferences below.
        if (s != null && deviceId.equals(s.deviceId)) return s.map;
        final SharedPreferences sp = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A mismatch caches an empty map for this device id, so later calls skip preferences until
        // a response is applied or the id changes.
        if (!deviceId.equals(sp.getString(KEY_DEVICE, ""))
                || !channel(appContext.getPackageName()).equals(sp.getString(KEY_CHANNEL, ""))) {
            snapshot = new Snapshot(deviceId, Collections.emptyMap());
            return Collections.emptyMap();
        }
        final Map<String, Boolean> loaded = parseFeatureMap(sp.getString(KEY_MAP, "{}"));
        snapshot = new Snapshot(deviceId, loaded);
        return loaded;
    }

    /** Feature keys that the server marked enabled for this device/channel. */
    static List<String> activeNames(Context context) {
        final Map<String, Boolean> all = all(context);
        if (all.isEmpty()) return Collections.emptyList();
        final List<String> names = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : all.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) names.add(entry.getKey());
        }
        return names;
    }

    /**
     * Apply a feature response body. The response channel must match the package
     * channel or be "all"; feature values come only from the remote JSON.
     *
     * @param deviceId id for this response (may be request id if JSON omits it)
     */
    static boolean applyResponseJson(Context context, String deviceId, String bodyJson) {
        // Returns false on null or empty input, "ok" not true, a foreign channel or any exception,
        // and true once the map is stored.
        if (context == null || bodyJson == null || bodyJson.isEmpty()) return false;
        try {
            final JSONObject json = new JSONObject(bodyJson);
            if (!json.optBoolean("ok", false)) return false;
            final String appChannel = channel(context.getPackageName());
            // A response without a channel counts as the app's own. The app channel, never "all",
            // is what gets stored, so the channel check in all() passes later.
            final String responseChannel = json.optString("channel", appChannel);
            if (!appChannel.equals(responseChannel) && !"all".equals(responseChannel)) return false;
            final JSONObject featureJson = json.optJSONObject("features");
            // A missing features object stores "{}", which parses to an empty map.
            final String normalized = featureJson == null ? "{}" : featureJson.toString();

            Context appContext = context.getApplicationContext();
            if (appContext == null) appContext = context;
            final String id = DeviceId.normalize(deviceId);
            // An id that normalizes to empty falls back to this device's own id.
            final String resolvedDevice = id.isEmpty() ? DeviceId.get(appContext) : id;
            final SharedPreferences sp = appContext.getSharedPreferences(
                    PREF_NAME, Context.MODE_PRIVATE);
            sp.edit()
                    .putString(KEY_CHANNEL, appChannel)
                    .putString(KEY_DEVICE, resolvedDevice)
                    .putString(KEY_MAP, normalized)
                    .putLong(KEY_UPDATED, System.currentTimeMillis())
                    .apply();
            // The snapshot changes at once, while apply() writes the preferences in the
            // background.
            final Map<String, Boolean> loaded = parseFeatureMap(normalized);
            snapshot = new Snapshot(resolvedDevice, loaded);
            // Mirror the switches into the appearance preferences.
            final SharedPreferences appearance =
                    appContext.getSharedPreferences("appearance", Context.MODE_PRIVATE);
            final android.content.SharedPreferences.Editor out = appearance.edit();
            // translationGranted is true only for an explicit true. Dictation and glide stay
            // allowed unless the map holds false, so missing keys leave them on.
            out.putBoolean("featureAllowed.translationGranted",
                    Boolean.TRUE.equals(loaded.get("translation")));
            for (String key : new String[]{"dictation", "glide"}) {
                out.putBoolean("featureAllowed." + key, !Boolean.FALSE.equals(loaded.get(key)));
            }
            out.apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fetch on a background thread only when the four-hour cache is missing or
     * stale, unless forced. Callers never wait for this result.
     */
    static void refreshAsync(Context context, boolean force) {
        // Skips Robolectric runs, where Build.FINGERPRINT is "robolectric".
        if (context == null || "robolectric".equals(Build.FINGERPRINT)) return;
        final Context app = context.getApplicationContext();
        if (app == null) return;
        final SharedPreferences sp = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        final long updated = sp.getLong(KEY_UPDATED, 0L);
        // The cache counts as fresh when it is stored, not in the future and under four hours old.
        // Updated 3 h ago skips; 5 h ago fetches; a clock set back before the stored time also
        // fetches.
        if (!force && updated > 0 && now >= updated && now - updated < REFRESH_INTERVAL_MS) return;
        // compareAndSet fails while another fetch runs, so overlapping calls return at once. The
        // finally clears the flag even if the fetch throws.
        if (!refreshing.compareAndSet(false, true)) return;
        final Thread t = new Thread(() -> {
            try {
                final String deviceId = DeviceId.get(app);
                final String url = buildQueryUrl(deviceId, app.getPackageName(), true);
                final String body = fetchGet(url);
                if (body != null) applyResponseJson(app, deviceId, body);
            } finally {
                refreshing.set(false);
            }
        }, "feature-flags");
        // A minimum-priority daemon thread, so the fetch doesn't compete with foreground work or
        // keep the process alive.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Id, package, edition and version are URL-encoded as UTF-8, while channel and code are plain
     * words and digits. stats is 1 only when recordEvent is set, and any exception returns the
     * bare endpoint.
     */
    static String buildQueryUrl(String deviceId, String packageName, boolean recordEvent) {
        try {
            final StringBuilder url = new StringBuilder(ENDPOINT);
            url.append("?id=").append(URLEncoder.encode(
                    deviceId == null ? "" : deviceId, "UTF-8"));
            url.append("&package=").append(URLEncoder.encode(
                    packageName == null ? "" : packageName, "UTF-8"));
            url.append("&channel=").append(channel(packageName));
            url.append("&edition=").append(URLEncoder.encode(UsageStats.EDITION, "UTF-8"));
            url.append("&version=").append(URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8"));
            url.append("&code=").append(BuildConfig.VERSION_CODE);
            url.append("&stats=").append(recordEvent ? "1" : "0");
            return url.toString();
        } catch (Exception ignored) {
            return ENDPOINT;
        }
    }

    /**
     * Empty keys are skipped, and optBoolean gives false for values it can't read as booleans.
     * Null, empty, "{}" or malformed JSON gives an empty map; otherwise the result is
     * unmodifiable.
     */
    private static Map<String, Boolean> parseFeatureMap(String json) {
        if (json == null || json.isEmpty()) return Collections.emptyMap();
        try {
            final JSONObject object = new JSONObject(json);
            if (object.length() == 0) return Collections.emptyMap();
            final Map<String, Boolean> next = new LinkedHashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                final String key = it.next();
                if (key == null || key.isEmpty()) continue;
                next.put(key, object.optBoolean(key, false));
            }
            return Collections.unmodifiableMap(next);
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns null on any status other than 200 or on any exception; the connection is always
     * disconnected in the finally.
     */
    private static String fetchGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            final StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[1024];
                int count;
                int total = 0;
                while ((count = reader.read(buffer)) >= 0) {
                    total += count;
                    // The check runs before appending, so the body holds at most 16384 chars.
                    // After sixteen full 1024-char reads the total is exactly 16384 and is kept;
                    // the next read that passes it stops the loop, leaving a truncated body.
                    if (total > (16 * 1024)) break;
                    body.append(buffer, 0, count);
                }
            }
            return body.toString();
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Drops the in-memory snapshot so the next all() reloads from preferences.
     */
    static void clearCacheForTest() {
        snapshot = null;
    }
}
