/*
 * Sends at most one successful usage ping per local calendar day, on a background thread. `daily`
 * checks the edition and package, reads the last reported day and last attempt time from private
 * preferences, and asks `due` whether to try. A process-wide flag keeps only one send in flight.
 * The attempt time is saved before sending, so a failed ping is retried no sooner than an hour
 * later, while the day is saved only when `send` sees HTTP 200.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

final class UsageStats {
    static final String EDITION = "cn";

    private static final String ENDPOINT = "https://stats-service.example/api/stats/ping";
    private static final String STATE = "usage_stats";
    /**
     * One hour in milliseconds: the minimum gap between attempts within a day.
     */
    private static final long RETRY_MS = 60L * 60_000L;
    /**
     * True while a send thread is running; `compareAndSet` below lets only one caller start one.
     */
    private static final AtomicBoolean sending = new AtomicBoolean();

    private UsageStats() {}

    static void daily(Context context) {
        Context app = context.getApplicationContext();
        if (app == null || "robolectric".equals(Build.FINGERPRINT)) return;
        if (!counted(EDITION, app.getPackageName())) return;
        SharedPreferences state = app.getSharedPreferences(STATE, Context.MODE_PRIVATE);
        int day = today();
        long now = System.currentTimeMillis();
        if (!due(state.getInt("day", 0), state.getLong("tried", 0L), day, now)) return;
        if (!sending.compareAndSet(false, true)) return;
        // Saving the attempt before the thread starts means another call within the hour stops at
        // `due`, even if this send fails.
        state.edit().putLong("tried", now).apply();
        Thread thread = new Thread(() -> {
            try {
                String id = DeviceId.get(app);
                if (send(payload(app.getPackageName(), id))) {
                    // Only a 200 response marks today as reported; any other result leaves a retry
                    // to the hourly rule.
                    state.edit().putInt("day", day).apply();
                }
            } finally {
                // Cleared in `finally` so later calls can send again even if the body throws.
                sending.set(false);
            }
        }, "usage-stats");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    static boolean counted(String edition, String packageName) {
        return EDITION.equals(edition) && BuildConfig.APPLICATION_ID.equals(packageName);
    }

    /**
     * Packs the local date as a yyyymmdd integer; `Calendar.MONTH` is zero-based, hence the +1.
     */
    static int today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) * 10_000
                + (c.get(java.util.Calendar.MONTH) + 1) * 100
                + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    static String payload(String packageName, String id) {
        return "{"
                + "\"id\":\"" + id + "\","
                + "\"package\":\"" + packageName + "\","
                + "\"edition\":\"" + EDITION + "\","
                + "\"version\":\"2.3.4.1\","
                + "\"code\":110"
                + "}";
    }

    /**
     * Returns true only for status 200; any other status or any exception is logged and gives
     * false.
     */
    private static boolean send(String payload) {
        HttpURLConnection connection = null;
        try {
            byte[] body = payload.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            try (InputStream in = code < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream()) {
                // Reads the body (or error stream for status 400 and up) to its end so the
                // exchange completes; either stream may be null.
                if (in != null) while (in.read() >= 0) {}
            }
            DiagnosticLog.log(STATE, "code=" + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception failure) {
            DiagnosticLog.log(STATE, "error=" + failure.getClass().getSimpleName());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * False once today is reported; otherwise true when no attempt is stored, the clock moved
     * backwards, or an hour has passed. Example: tried at 10:00, now 10:30 gives false, now 11:00
     * gives true.
     */
    static boolean due(int reported, long tried, int day, long now) {
        if (reported == day) return false;
        return tried <= 0 || now < tried || now - tried >= RETRY_MS;
    }
}
