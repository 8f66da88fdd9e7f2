/*
 * Runs a manual self-update for the app. It fetches a JSON release description over HTTPS from an
 * endpoint chosen by channel (package suffix ".test") and region, caches the version and notes in
 * SharedPreferences, and downloads the matching APK. The download goes either through the system
 * DownloadManager or directly through ApkDownloader. Before handing the file to the system
 * installer through the nested read-only provider, it checks the package name, the version code
 * and the signing certificates. Network and file work runs on one daemon worker thread, and
 * results return through post(), which drops them once close() has run or the activity is
 * finishing. The panel has one action button whose label and Runnable form the state that
 * display() renders; the host calls bind, pause, resume and close from its lifecycle.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The UI-state fields are read and written on the main thread, including inside post() callbacks;
 * worker lambdas take copies of what they need before they start.
 */
public final class ManualUpdater {
    /**
     * Static, so direct downloads from separate instances of this class (for example, after the
     * activity is recreated) cannot write the same part and APK files at once; the worker waits
     * with lockInterruptibly, so the interrupt from shutdownNow stops the wait.
     */
    private static final ReentrantLock UPDATE_FILE_LOCK = new ReentrantLock();
    /**
     * Serves exactly one file, cache/updates/update.apk, which prepareInstall() fills. install()
     * builds a content URI with authority "<package>.updates" and path /update.apk, which is the
     * only path file() accepts.
     */
    public static final class ApkProvider extends ContentProvider {
        /**
         * Any path other than /update.apk throws IllegalArgumentException, so getType, query and
         * openFile all reject every other URI.
         */
        private File file(Uri uri) {
            if (!"/update.apk".equals(uri.getPath())) throw new IllegalArgumentException("Unsupported file");
            return new File(getContext().getCacheDir(), "updates/update.apk");
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Calls file(uri) only for its path check, so an unknown URI fails here instead of getting
         * a MIME type.
         */
        @Override public String getType(Uri uri) { file(uri); return "application/vnd.android.package-archive"; }
        /**
         * Only the exact mode "r" is allowed; "rw", "w" or "rt" throw SecurityException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"r".equals(mode)) throw new SecurityException("Read only");
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = file(uri);
            // A null projection defaults to display name and size, the columns a reader queries to
            // learn what it is opening.
            if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Unknown columns get null; the size is the file's length at query time, or 0 if
                // it does not exist yet.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "SoldaLia-update.apk" :
                        OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * All mutation calls are unsupported, which keeps the provider read-only.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    }
    /**
     * These let withDnsRetry run any I/O call with any sleep function instead of fixed ones.
     */
    interface IoCall<T> { T call() throws IOException; }
    interface Sleeper { void sleep(long millis) throws InterruptedException; }
    static final String OTA_BASE = "https://updates.example/ota/";
    /**
     * Three delays mean up to four attempts in total and up to 7 seconds spent waiting between
     * them.
     */
    static final long[] DNS_RETRY_DELAYS = {1_000L, 2_000L, 4_000L};
    static boolean testPackage(String pkg) { return pkg.endsWith(".test"); }
    /**
     * For example, package "a.b.test" with domestic=true gives OTA_BASE + "test/latest.json", and
     * a stable package with domestic=false gives OTA_BASE + "stable/oversea.json".
     */
    static String endpoint(String pkg, boolean domestic) {
        return OTA_BASE + (testPackage(pkg) ? "test/" : "stable/") + (domestic ? "latest.json" : "oversea.json");
    }
    static String channel(String pkg) { return testPackage(pkg) ? "test" : "stable"; }
    /**
     * Builds the header line from versionName, the numeric version code and a channel label; if
     * the package lookup fails, it shows a fixed "cannot read" text instead.
     */
    private String currentVersion() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return "当前版本：" + info.versionName + "（" + versionCode(info) + "） · " +
                    (testPackage(activity.getPackageName()) ? "测试渠道" : "正式渠道");
        } catch (PackageManager.NameNotFoundException error) {
            return "当前版本：无法读取";
        }
    }
    private final Activity activity;
    private final boolean domestic;
    /**
     * A single thread runs checks, downloads and install preparation one at a time in submission
     * order; as a daemon thread, it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "SoldaLia-Updater");
        thread.setDaemon(true);
        return thread;
    });
    private LinearLayout panel;
    private TextView badge, latestView, notesView, progressLabel, statusView;
    private Button nextButton;
    private ProgressBar progressBar;
    /**
     * nextAction is the button's handler and nextLabel its label; a null action renders the button
     * disabled. statusText is what the status line shows when no download is in progress.
     */
    private String statusText = "", nextLabel;
    private Runnable nextAction;
    private Drawable activeFill, idleFill;
    private int idleText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These are set only after a check finds a release newer than the installed one.
     * directDownload needs all three, and discardStaleDownload clears them.
     */
    private JSONObject availableRelease;
    private String availableUrl;
    /**
     * A concurrent set, because the worker adds connections while close() or its canceler thread
     * may iterate and disconnect them.
     */
    private final Set<HttpURLConnection> activeConns = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile, because worker threads and the cancel supplier passed to ApkDownloader read it
     * while the main thread sets it.
     */
    private volatile boolean closed;
    /**
     * received and total hold byte counts for the progress display, with total <= 0 meaning
     * unknown. lastAttempt is the elapsedRealtime of the last badge check.
     */
    private long availableCode, received, total, lastAttempt;
    /**
     * busy disables the button while worker work runs, and downloading switches the status line to
     * progress. awaitingPermission marks a trip to the unknown-sources settings that resume() must
     * finish. foreground gates download polling.
     */
    private boolean busy, downloading, awaitingPermission, checkingBadge, reconnecting, completionShown, stalledShown, foreground = true;
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel a pending poll and only one poll
     * chain runs.
     */
    private final Runnable pollDownload = () -> watchDownload(false);
    ManualUpdater(Activity activity, boolean domestic) { this.activity = activity; this.domestic = domestic; }
    void bind(LinearLayout parent) { bind(parent, null); }
    /**
     * Rebuilds the whole panel on each call and detaches any earlier panel first, so only one copy
     * stays on screen. If actionBar is given, its children are replaced by the button; otherwise
     * the button goes at the bottom of the panel.
     */
    void bind(LinearLayout parent, LinearLayout actionBar) {
        if (panel != null && panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("update.inline");
        int pad = Math.round(14 * activity.getResources().getDisplayMetrics().density); panel.setPadding(pad, pad, pad, pad);
        boolean dark = SettingsPalette.dark(activity);
        TextView title = new TextView(activity); title.setTag("update.version");
        title.setText(currentVersion()); title.setTextSize(14);
        title.setTextColor(SettingsPalette.of(dark).ink);
        panel.addView(title);
        latestView = new TextView(activity);
        latestView.setTag("update.latest"); latestView.setTextSize(17);
        latestView.setTextColor(SettingsPalette.of(dark).ink);
        latestView.setTypeface(Typeface.DEFAULT_BOLD); latestView.setPadding(0, pad / 2, 0, pad);
        panel.addView(latestView);
        progressLabel = new TextView(activity);
        progressLabel.setText("下载进度");
        progressLabel.setTextSize(13);
        progressLabel.setTextColor(SettingsPalette.of(dark).muted);
        panel.addView(progressLabel);
        statusView = new TextView(activity); statusView.setTextSize(14);
        statusView.setTextColor(SettingsPalette.of(dark).ink);
        statusView.setTag("update.status"); panel.addView(statusView);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100); progressBar.setProgressTintList(
                ColorStateList.valueOf(SettingsPalette.of(dark).accent));
        progressBar.setTag("update.progress");
        panel.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                2 * pad));
        TextView notesHeader = new TextView(activity);
        notesHeader.setText("更新日志");
        notesHeader.setTextSize(16);
        notesHeader.setTextColor(SettingsPalette.of(dark).ink);
        notesHeader.setTypeface(Typeface.DEFAULT_BOLD);
        notesHeader.setPadding(0, pad, 0, pad / 2);
        panel.addView(notesHeader);
        notesView = new TextView(activity);
        notesView.setTag("update.notes");
        notesView.setTextSize(15);
        notesView.setLineSpacing(pad / 4f, 1f);
        notesView.setTextColor(SettingsPalette.of(dark).ink);
        notesView.setTextIsSelectable(true);
        panel.addView(notesView);
        // The text views must exist before this call, because renderReleaseInfo returns early
        // while latestView or notesView is null.
        renderReleaseInfo();
        nextButton = new Button(activity); nextButton.setAllCaps(false);
        nextButton.setTextSize(14);
        SettingsPalette colors = SettingsPalette.of(dark);
        GradientDrawable active = new GradientDrawable();
        active.setColor(colors.accent); active.setCornerRadius(pad);
        // The enabled look is a translucent white ripple over the accent fill; the disabled look
        // is the flat grey idle drawable with muted text.
        activeFill = new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), active, null);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(dark ? 0xFF3A3D44 : 0xFFD9DDE3); idle.setCornerRadius(pad);
        idleFill = idle; idleText = colors.muted;
        nextButton.setBackground(activeFill); nextButton.setTextColor(0xFFFFFFFF);
        nextButton.setTypeface(Typeface.DEFAULT_BOLD); nextButton.setStateListAnimator(null);
        nextButton.setMinHeight(0); nextButton.setMinimumHeight(0); nextButton.setTag("update.action");
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams buttonParams;
        if (actionBar == null) {
            // -1 is MATCH_PARENT; the height is 44dp inside the panel and 50dp in an external
            // action bar.
            buttonParams = new LinearLayout.LayoutParams(-1, Math.round(44 * density));
            buttonParams.topMargin = Math.round(10 * density);
            panel.addView(nextButton, buttonParams);
        } else {
            actionBar.removeAllViews();
            buttonParams = new LinearLayout.LayoutParams(-1, Math.round(50 * density));
            actionBar.addView(nextButton, buttonParams);
        }
        nextButton.setOnClickListener(view -> { if (nextAction != null) nextAction.run(); });
        // Before the first display(), an idle updater with no pending action offers "check for
        // updates", so the button is never blank.
        if (!busy && !downloading && nextAction == null) { nextLabel = "检查更新"; nextAction = this::check; }
        parent.addView(panel); display();
    }
    /**
     * Single renderer for the panel: every state change ends here, and it derives all visibility
     * and button state from the fields; it does nothing before bind().
     */
    private void display() {
        if (statusView == null) return;
        // While downloading, the status line shows progress instead of statusText, prefixed
        // differently when ApkDownloader reports a reconnect.
        String progress = downloading ? (reconnecting ? "正在重连 · 已保留 " : "正在下载 · ") + progressText(received, total) : "";
        statusView.setText(downloading ? progress : statusText);
        statusView.setVisibility(statusView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        progressLabel.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // An unknown total makes the bar indeterminate; otherwise 5 MiB of 20 MiB gives 25, capped
        // at 100.
        progressBar.setIndeterminate(total <= 0); progressBar.setProgress(total > 0 ? (int) Math.min(100, received * 100 / total) : 0);
        // Restores the default check action whenever nothing is running and no action is set.
        if (nextAction == null && !busy && !downloading) { nextLabel = "检查更新"; nextAction = this::check; }
        // busy covers both checks and install preparation, so prepareInstall also shows the
        // "checking" label while it validates and copies.
        boolean disabled = nextAction == null || busy;
        nextButton.setVisibility(View.VISIBLE); nextButton.setEnabled(!disabled);
        nextButton.setText(disabled ? (downloading ? "正在下载…" : "正在检查…") : nextLabel);
        nextButton.setBackground(disabled ? idleFill : activeFill);
        nextButton.setTextColor(disabled ? idleText : 0xFFFFFFFF);
    }
    /**
     * action(null, null) disables the button until a later step sets a new handler.
     */
    private void action(String label, Runnable callback) { nextLabel = label; nextAction = callback; display(); }
    /**
     * For example, 3145728 of 10485760 bytes gives "30% · 3.0MB/10.0MB"; a total <= 0 replaces
     * both the percentage and the size with "pending" text.
     */
    static String progressText(long downloaded, long total) {
        String percent = total > 0 ? Math.min(100, downloaded * 100 / total) + "%" : "百分比待获取";
        String size = formatSize(downloaded) + "/" + (total > 0 ? formatSize(total) : "大小待获取");
        return percent + " · " + size;
    }
    private static String formatSize(long bytes) {
        // Sizes are in units of 1,048,576 bytes; Locale.ROOT keeps '.' as the decimal separator,
        // and negative counts show as 0.0.
        return String.format(Locale.ROOT, "%.1fMB", Math.max(0, bytes) / 1_048_576d);
    }
    /**
     * From API 28 the long version code is used; older releases only have the int field.
     */
    static long versionCode(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Splits the body into lines, then after each 。 or ；, keeping the mark through the lookbehind.
     * It strips a leading "-", "*" or "•" marker and drops empty items and items containing any
     * listed keyword, including "versionCode". For example, "- A。B" becomes "• A。" and "• B" on
     * two lines; if nothing remains, a default text is returned.
     */
    static String releaseNotes(JSONObject release) {
        String raw = release.optString("body", "");
        StringBuilder notes = new StringBuilder();
        for (String paragraph : raw.split("\\R")) {
            for (String sentence : paragraph.split("(?<=[。；])")) {
                String item = sentence.trim().replaceFirst("^[\\-*•]\\s*", "");
                if (item.isEmpty() || item.contains("versionCode") || item.contains("签名")
                        || item.contains("源码") || item.contains("仅提供") || item.contains("测试通过")
                        || item.contains("验收") || item.contains("真机")) continue;
                if (notes.length() > 0) notes.append('\n');
                notes.append("• ").append(item);
            }
        }
        return notes.length() == 0 ? "可下载新版" : notes.toString();
    }
    /**
     * Uses a separate preference file per channel and region, so stable and test, or domestic and
     * oversea, never share a cached release.
     */
    private SharedPreferences catalog() {
        return activity.getSharedPreferences(
                "ota_catalog_" + channel(activity.getPackageName()) + "_" +
                        (domestic ? "cn" : "oversea"), Context.MODE_PRIVATE);
    }
    /**
     * Test packages show the raw body with only the "versionCode:" lines removed; stable packages
     * get the filtered bullet list.
     */
    private String notes(JSONObject release) {
        if (!testPackage(activity.getPackageName())) return releaseNotes(release);
        String notes = release.optString("body", "").replaceAll("(?m)^versionCode:.*$", "").trim();
        return notes.isEmpty() ? "本次更新没有附带说明。" : notes;
    }
    /**
     * Besides the release data, it stores the check time and the installed version code, which
     * bindBadge uses to skip rechecks for 15 minutes on the same build.
     */
    private void remember(JSONObject release) {
        catalog().edit().putLong("code", releaseCode(release))
                .putString("version", release.optString("name"))
                .putString("notes", notes(release))
                .putLong("checked", System.currentTimeMillis())
                .putInt("installed", BuildConfig.VERSION_CODE).apply();
        renderReleaseInfo(); displayBadge();
    }
    /**
     * If a download is pending (running, queued in DownloadManager, or directly downloaded and
     * ready) and its target version differs from the cached latest version, a second line names it
     * and its stored notes replace the catalog notes.
     */
    private void renderReleaseInfo() {
        if (latestView == null || notesView == null) return;
        SharedPreferences prefs = catalog();
        SharedPreferences pending = downloadPrefs();
        boolean hasPendingUpdate = downloading || pending.getLong("id", -1L) >= 0 ||
                pending.getBoolean("directReady", false);
        String latest = prefs.getString("version", "");
        String notes = prefs.getString("notes", "");
        String pendingVersion = hasPendingUpdate ? pending.getString("targetVersion", "") : "";
        if (!pendingVersion.isEmpty()) notes = pending.getString("targetNotes", notes);
        latestView.setText("最新版本\u3000" + (latest.isEmpty() ? "待检查" : latest) +
                (pendingVersion.isEmpty() || pendingVersion.equals(latest) ? "" :
                        "\n本次下载\u3000" + pendingVersion));
        notesView.setText(notes.isEmpty() ? "检查更新后可查看本次改动。" : notes);
    }
    /**
     * A missing code reads as -1, so no cached release never counts as new.
     */
    boolean hasNewVersion() { return catalog().getLong("code", -1L) > BuildConfig.VERSION_CODE; }
    private void displayBadge() { if (badge != null) badge.setVisibility(hasNewVersion() ? View.VISIBLE : View.GONE); }
    /**
     * Shows the badge from the cached release at once, then may start a background check whose
     * result goes through remember().
     */
    void bindBadge(TextView target) {
        badge = target; displayBadge();
        long age = System.currentTimeMillis() - catalog().getLong("checked", 0);
        long now = SystemClock.elapsedRealtime();
        // Skips the check while closed, busy, downloading or already checking, and for the
        // diagnostic package. It also skips when a check succeeded less than 15 minutes ago on the
        // same installed build (age >= 0 ignores a clock moved backwards), or when an attempt
        // started less than 60 seconds ago. After an update installs, the stored build differs and
        // the check runs again.
        if (closed || busy || downloading || checkingBadge || activity.getPackageName().endsWith(".diagnostic")
                || (age >= 0 && age < 15 * 60_000 && catalog().getInt("installed", 0) == BuildConfig.VERSION_CODE)
                || (lastAttempt != 0 && now - lastAttempt < 60_000)) return;
        checkingBadge = true;
        lastAttempt = now;
        // Any failure is ignored here; the badge keeps its cached state.
        worker.execute(() -> {
            try {
                JSONObject release = fetchRelease(endpoint(activity.getPackageName(), domestic));
                post(() -> remember(release));
            } catch (Exception ignored) {
            } finally {
                post(() -> checkingBadge = false);
            }
        });
    }
    /**
     * An explicit field wins, where optLong gives -1 for a non-number. Otherwise the first
     * "versionCode" in the body is matched case-insensitively with an optional ':' or '=';
     * "versionCode= 1234" gives 1234, and no match gives -1.
     */
    static long releaseCode(JSONObject release) {
        if (release.has("versionCode")) return release.optLong("versionCode", -1L);
        Matcher code = Pattern.compile("(?i)versionCode\\s*[:=]?\\s*(\\d+)").matcher(release.optString("body"));
        return code.find() ? Long.parseLong(code.group(1)) : -1L;
    }
    /**
     * Throws when no asset fits the region, the channel and the URL rules.
     */
    static String apkUrl(JSONObject release, boolean domestic, boolean testChannel) throws Exception {
        return apkAsset(release, domestic, testChannel).getString("browser_download_url");
    }
    /**
     * Returns the first asset whose name ends in .apk, contains "oversea" exactly when not
     * domestic, contains "test" exactly for the test channel, and does not contain "diagnostic",
     * and whose URL passes trusted(). For a domestic stable build, "app.apk" matches, while
     * "app-oversea.apk" and "app-test.apk" do not.
     */
    private static JSONObject apkAsset(JSONObject release, boolean domestic, boolean testChannel) throws Exception {
        JSONArray assets = release.optJSONArray("assets");
        if (assets == null) throw new IOException("发行版没有附件");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String name = asset.optString("name").toLowerCase(Locale.ROOT);
            String url = asset.optString("browser_download_url");
            if (name.endsWith(".apk") && name.contains("oversea") == !domestic &&
                    name.contains("test") == testChannel && !name.contains("diagnostic") && trusted(url, true)) return asset;
        }
        throw new IOException("发行版没有普通版安装包");
    }
    /**
     * Accepts only https with no user info, the default port or 443, and exactly the expected host
     * (compared in lower case); a malformed URL returns false.
     */
    static boolean trusted(String value, boolean ignored) {
        try {
            URL url = new URL(value);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)
                    && "updates.example".equals(host);
        } catch (Exception error) { return false; }
    }
    private HttpURLConnection connect(String value) throws IOException { return connect(value, null, null, false); }
    /**
     * Retries only UnknownHostException; any other IOException passes straight through. With three
     * delays, the fourth consecutive DNS failure finds attempt == 3 and throws. An interrupt
     * during the sleep restores the flag and ends with a cancellation IOException.
     */
    static <T> T withDnsRetry(IoCall<T> call, long[] delays, Sleeper sleeper) throws IOException {
        for (int attempt = 0; ; ) {
            try { return call.call(); }
            catch (UnknownHostException error) {
                if (attempt >= delays.length) throw new IOException("无法解析下载服务器地址，请检查网络后重试", error);
                try { sleeper.sleep(delays[attempt++]); } catch (InterruptedException cancel) {
                    Thread.currentThread().interrupt(); throw new IOException("下载已取消");
                }
            }
        }
    }
    /**
     * Each DNS retry calls connectOnce again, so each attempt gets a fresh 45-second deadline.
     */
    private HttpURLConnection connect(String value, String range, String ifRange, boolean closeAfter) throws IOException {
        return withDnsRetry(() -> connectOnce(value, range, ifRange, closeAfter), DNS_RETRY_DELAYS,
                Thread::sleep);
    }
    /**
     * Follows at most six redirects by hand, so that trusted() checks every hop. All hops share
     * one 45-second deadline, and each connect and read timeout is capped by the time left.
     */
    private HttpURLConnection connectOnce(String value, String range, String ifRange, boolean closeAfter) throws IOException {
        String current = value; long perAttemptDeadline = SystemClock.elapsedRealtime() + 45_000L;
        for (int redirects = 0; redirects < 6; redirects++) {
            // Checked before each hop, so close() or a worker interrupt stops a redirect chain
            // between requests.
            if (closed || Thread.currentThread().isInterrupted()) throw new ApkDownloader.Cancelled();
            if (!trusted(current, false)) throw new IOException("下载地址不是受信任的 HTTPS 地址");
            long timeLeft = perAttemptDeadline - SystemClock.elapsedRealtime();
            if (timeLeft <= 0) throw new IOException("下载服务器连接超时，请重试");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout((int) Math.min(15_000L, timeLeft));
            int readTimeout = range == null ? 30_000 : ApkDownloader.RANGE_TIMEOUT_MS;
            connection.setReadTimeout((int) Math.min(readTimeout, timeLeft));
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "SoldaLia-ManualUpdate");
            // Asks for an uncompressed body, so byte counts and ranges refer to the APK bytes
            // themselves.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) connection.setRequestProperty("Range", range);
            if (ifRange != null) connection.setRequestProperty("If-Range", ifRange);
            if (closeAfter) connection.setRequestProperty("Connection", "close");
            // Registered before getResponseCode, so abortConnections can disconnect a request that
            // is still waiting for the server.
            activeConns.add(connection);
            try {
                if (closed || Thread.currentThread().isInterrupted()) throw new ApkDownloader.Cancelled();
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("下载重定向缺少地址");
                    // A relative Location is resolved against the current URL, and the redirect
                    // connection is released before the next hop opens.
                    current = new URL(new URL(current), location).toString(); releaseConnection(connection); continue;
                }
                // 200 is always accepted; for range requests, 206, 412 and 416 are also returned
                // to the caller to interpret, and every other status throws, which check() relies
                // on to spot a 404.
                if (code != 200 && (range == null || (code != 206 && code != 412 && code != 416)))
                    throw new IOException("服务器返回 " + code);
                // Restores the full read timeout for the body, because the capped value applied
                // only while waiting for the response.
                connection.setReadTimeout(readTimeout); return connection;
            } catch (Throwable error) { releaseConnection(connection); throw error; }
        }
        throw new IOException("下载重定向次数过多");
    }
    /**
     * remove() returns true only once, so a connection is disconnected once even if the normal
     * release and abortConnections race.
     */
    private void releaseConnection(HttpURLConnection connection) {
        if (!activeConns.remove(connection)) return;
        try { connection.disconnect(); } catch (RuntimeException ignored) { }
    }
    private void abortConnections() {
        for (HttpURLConnection connection : activeConns) releaseConnection(connection);
    }
    /**
     * Reads at most 1 MiB, parses the JSON, and rejects a release with no positive code, with a
     * packageName or channel that is present but does not match this app, or with no matching APK
     * asset.
     */
    private JSONObject fetchRelease(String url) throws Exception {
        HttpURLConnection connection = connect(url);
        try {
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before writing: with 1,045,000 bytes buffered, a further 8192-byte
                    // chunk would exceed 1,048,576 and aborts.
                    if (output.size() + read > 1_048_576) throw new IOException("发行版信息过大");
                    output.write(chunk, 0, read);
                }
                JSONObject release = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                if (releaseCode(release) <= 0) throw new IOException("发行版缺少有效版本码");
                if (release.has("packageName") && !activity.getPackageName().equals(release.optString("packageName")))
                    throw new IOException("发行版属于其他应用渠道");
                if (release.has("channel") && !channel(activity.getPackageName()).equals(release.optString("channel")))
                    throw new IOException("发行版属于其他更新渠道");
                apkUrl(release, domestic, testPackage(activity.getPackageName()));
                return release;
            }
        } finally { releaseConnection(connection); }
    }
    private void show(String text) { if (!closed) { statusText = text; display(); } }
    /**
     * The closed and finishing test runs on the UI thread when the action runs, not when it is
     * posted.
     */
    private void post(Runnable action) { activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing()) action.run(); }); }
    private void finishProgress() { busy = false; downloading = false; reconnecting = false; display(); }
    /**
     * Runs in this order: stop for the diagnostic package, drop a stale download, resume showing a
     * system download if one exists, offer install for a ready direct download, and only then
     * fetch the release.
     */
    void check() {
        if (closed || busy) return;
        if (activity.getPackageName().endsWith(".diagnostic")) {
            show("当前渠道暂未提供更新；不会下载不同渠道的安装包。"); return;
        }
        // Stale records go first, so a download for a version already installed is never resumed
        // or offered.
        discardStaleDownload();
        if (watchDownload(true)) return;
        if (downloadPrefs().getBoolean("directReady", false)) {
            try {
                File ready = downloadFile();
                // If the ready flag is set but the file is missing, empty or its directory is
                // unavailable, the flag is cleared and a normal check follows.
                if (ready.isFile() && ready.length() > 0) {
                    show("下载完成"); action("立刻安装", this::prepareInstall); return;
                }
            } catch (RuntimeException ignored) { }
            downloadPrefs().edit().remove("directReady").apply();
        }
        // The old release is cleared, so no earlier download action can use it while this check
        // runs.
        busy = true; availableRelease = null; action(null, null); show("正在检查当前渠道最新版本…");
        worker.execute(() -> {
            try {
                JSONObject release;
                try { release = fetchRelease(endpoint(activity.getPackageName(), domestic)); }
                catch (IOException error) {
                    String message = String.valueOf(error.getMessage());
                    // The "404" test matches the status text that connectOnce puts in its
                    // exception message.
                    throw new IOException(message.contains("404") ? "当前渠道暂未发布更新" : "暂时无法连接更新服务器（" + message + "）", error);
                }
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long latest = releaseCode(release); if (latest <= 0) throw new IOException("发行版缺少有效版本码");
                // Even when up to date, remember() refreshes the cache, so the badge and the
                // 15-minute skip window reflect this check.
                if (latest <= versionCode(current)) { post(() -> { remember(release); finishProgress(); show("已是最新版本"); action("检查更新", this::check); }); return; }
                String url = apkUrl(release, domestic, testPackage(activity.getPackageName()));
                JSONArray assets = release.optJSONArray("assets");
                // Rejects an asset whose declared size exceeds the downloader's limit before
                // offering it; an asset without a size reads 0 and passes.
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (url.equals(asset.optString("browser_download_url")) && asset.optLong("size", 0) > ApkDownloader.MAX_BYTES)
                        throw new IOException("安装包超过大小限制");
                }
                post(() -> {
                    availableRelease = release;
                    availableUrl = url;
                    availableCode = latest;
                    remember(release);
                    finishProgress();
                    show("可以下载新版本");
                    action("开始下载", this::directDownload);
                });
            } catch (Exception error) {
                // Any failure also deletes the cached updates/update.part file.
                new File(activity.getCacheDir(), "updates/update.part").delete();
                post(() -> { finishProgress(); show("更新未安装：" + error.getMessage() + "。可重新点击按钮检查。"); action("检查更新", this::check); });
            }
        });
    }
    /**
     * Queues the APK with DownloadManager into the app's external downloads file, resets the
     * download record to the new id and target, and hands over to watchDownload polling.
     */
    private void startDownload() {
        if (closed || busy || availableRelease == null || watchDownload(false)) return;
        try {
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            File apk = downloadFile();
            // The previous APK must be deleted first; if deletion fails, the download is not
            // started.
            if (apk.exists() && !apk.delete()) throw new IOException("无法清理上次下载");
            downloadPrefs().edit().remove("directReady").apply();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(availableUrl))
                    .setTitle("Glass Keys " + availableRelease.optString("name"))
                    .setDescription("锁屏或离开页面后由系统继续下载，返回设置后安装")
                    .setMimeType("application/vnd.android.package-archive")
                    .addRequestHeader("User-Agent", "SoldaLia-ManualUpdate")
                    .setAllowedOverMetered(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apk));
            long id = manager.enqueue(request);
            long now = System.currentTimeMillis();
            // clear() drops any earlier id, code or ready flag before the new record is written.
            downloadPrefs().edit().clear().putString("targetVersion", availableRelease.optString("name"))
                    .putString("targetNotes", notes(availableRelease))
                    .putLong("id", id).putLong("code", availableCode).putLong("started", now)
                    .putLong("lastProgress", now).putLong("bytes", 0).apply();
            stalledShown = false; action(null, null); watchDownload(false);
        } catch (Exception error) {
            finishProgress(); show("无法开始下载：" + error.getMessage()); action("重试下载", this::startDownload);
        }
    }
    /**
     * Rejects the archive unless its package name matches and its version code is above the
     * installed one and equal to the expected one, with a non-empty signer set identical to the
     * installed app's. For example, with 120 installed and 121 expected, an archive at 121 passes
     * and one at 122 fails.
     */
    private void validate(File file, PackageInfo current, long expectedCode) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // On API 28 and later, both flags are requested, so signingInfo and the legacy signatures
        // array are both filled.
        int signatureFlags = Build.VERSION.SDK_INT >= 28 ?
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), signatureFlags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)) throw new IOException("安装包无法识别或属于其他应用");
        if (versionCode(candidate) <= versionCode(current)) throw new IOException("下载版本不高于当前版本，不进行降级");
        if (expectedCode <= 0 || versionCode(candidate) != expectedCode) throw new IOException("安装包版本与发行版说明不一致");
        Set<String> installedDigests = signatures(installed), downloadedDigests = signatures(candidate);
        String label = testPackage(activity.getPackageName()) ? "测试版" : "正式版";
        if (installedDigests.isEmpty() || !installedDigests.equals(downloadedDigests)) throw new IOException("安装包签名不同，不能覆盖当前" +
                label + "；不会卸载或清除学习记录");
    }
    /**
     * Uses signingInfo when present: the content signers for multiple signers, or the certificate
     * history for one signer. It falls back to the content signers and then the legacy array, and
     * compares certificates as strings in a set, so order does not matter.
     */
    private static Set<String> signatures(PackageInfo info) {
        Set<String> result = new HashSet<>(); if (info == null) return result;
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null)
            signatures = info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
        if (signatures == null || signatures.length == 0)
            signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
        if (signatures == null || signatures.length == 0)
            signatures = info.signatures;
        if (signatures != null) Arrays.stream(signatures).forEach(signature -> result.add(signature.toCharsString()));
        return result;
    }
    /**
     * With foreground false, watchDownload returns false until resume() sets it again.
     */
    void pause() {
        foreground = false;
        handler.removeCallbacks(pollDownload);
    }
    private SharedPreferences downloadPrefs() { return activity.getSharedPreferences("update_download", Context.MODE_PRIVATE); }
    /**
     * Always the same fixed file; if external storage is unavailable, this throws
     * IllegalStateException, which callers catch as RuntimeException.
     */
    private File downloadFile() {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) throw new IllegalStateException("下载目录不可用");
        return new File(directory, "SoldaLia-update.apk");
    }
    /**
     * Returns true when a system download exists and this call has taken over the status and
     * button; false when there is none or it was dropped. Any pending poll is cancelled first, and
     * nothing happens while a direct download is running.
     */
    boolean watchDownload(boolean showProgress) {
        handler.removeCallbacks(pollDownload);
        long id = downloadPrefs().getLong("id", -1);
        if (closed || id < 0 || !foreground || (busy && downloading)) return false;
        try {
            long installed = versionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
            // A recorded target at or below the installed code is obsolete, so the system download
            // and its record are removed.
            if (downloadPrefs().getLong("code", -1L) >= 0 && downloadPrefs().getLong("code", -1L) <= installed) {
                activity.getSystemService(DownloadManager.class).remove(id); downloadPrefs().edit().clear().apply();
                finishProgress(); return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) { return false; }
        try {
            DownloadManager manager = activity.getSystemService(DownloadManager.class);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                // If DownloadManager no longer knows the id, the whole record is cleared.
                if (cursor == null || !cursor.moveToFirst()) { downloadPrefs().edit().clear().apply(); finishProgress(); return false; }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    // On failure only the id is removed, so the target version and notes stay. The
                    // button offers a direct download if a release is known, otherwise a new
                    // check.
                    manager.remove(id); downloadPrefs().edit().remove("id").apply(); finishProgress();
                    show(reason == DownloadManager.ERROR_CANNOT_RESUME ? "系统下载中断，无法续传" : "下载失败（" + reason + "）");
                    action(availableUrl == null ? "检查更新" : "开始下载",
                            availableUrl == null ? this::check : this::directDownload);
                    return true;
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // finishProgress runs first, so the final byte counts set afterwards stay for
                    // later displays.
                    finishProgress(); received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    downloading = false; show("下载完成"); action("立刻安装", this::prepareInstall); return true;
                }
                long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                long now = System.currentTimeMillis();
                SharedPreferences prefs = downloadPrefs();
                long activityAt = prefs.getLong("lastProgress", prefs.getLong("started", now));
                // The timestamp moves whenever the byte count changes, and also on the first poll
                // that has no timestamp yet.
                if (!prefs.contains("lastProgress") || soFar != prefs.getLong("bytes", 0)) {
                    prefs.edit().putLong("lastProgress", now).putLong("bytes", soFar).apply();
                    stalledShown = false; activityAt = now;
                }
                received = soFar; total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Stalled means 120 seconds without new bytes in a non-final state; waiting means
                // still pending with zero bytes after 15 seconds.
                downloading = true; stalledShown = stalled(status, now - activityAt);
                boolean waiting = status == DownloadManager.STATUS_PENDING && soFar == 0 &&
                        now - activityAt >= 15_000;
                show("正在下载");
                // When stalled or waiting, the button restarts the download: directly if a release
                // is known, otherwise by removing the system download and checking again.
                action(stalledShown || waiting ? "开始下载" : null, stalledShown || waiting ? () -> {
                    if (availableUrl != null) directDownload();
                    else {
                        manager.remove(id); downloadPrefs().edit().remove("id").apply();
                        stalledShown = false; finishProgress(); check();
                    }
                } : null);
                // Polls once a second; pause() and the next watchDownload call remove the pending
                // poll.
                handler.postDelayed(pollDownload, 1_000);
                return true;
            }
        } catch (RuntimeException error) {
            // Returns true even on error, so check() stops instead of starting a new fetch.
            finishProgress(); show("无法读取下载状态：" + error.getMessage()); return true;
        }
    }
    /**
     * Cancels any system download, records the target, streams the APK into a part file through
     * ApkDownloader, validates it, and moves it onto the final file before offering install.
     */
    private void directDownload() {
        if (closed || busy || availableUrl == null || availableRelease == null) return;
        handler.removeCallbacks(pollDownload);
        long systemDownload = downloadPrefs().getLong("id", -1);
        if (systemDownload >= 0) {
            activity.getSystemService(DownloadManager.class).remove(systemDownload);
            downloadPrefs().edit().remove("id").apply();
        }
        JSONObject release = availableRelease; String url = availableUrl; long expected = availableCode;
        downloadPrefs().edit().putString("targetVersion", release.optString("name"))
                .putString("targetNotes", notes(release)).apply();
        // total = -1 starts the bar as indeterminate until the downloader reports a size.
        busy = true; downloading = true; reconnecting = false; renderReleaseInfo(); received = 0; total = -1; action(null, null); display();
        worker.execute(() -> {
            try {
                UPDATE_FILE_LOCK.lockInterruptibly();
                try {
                    JSONObject asset = apkAsset(release, domestic, testPackage(activity.getPackageName()));
                    File apk = downloadFile();
                    File part = new File(apk.getParentFile(), "SoldaLia-update.part");
                    // The network adapter goes through connect(), so every request gets the
                    // redirect, host, timeout and DNS rules and is registered for
                    // abortConnections; the cancel supplier reads closed.
                    ApkDownloader downloader = new ApkDownloader(new ApkDownloader.Network() {
                        @Override public HttpURLConnection open(String range, String ifRange, boolean forceNew) throws IOException {
                            return connect(url, range, ifRange, forceNew);
                        }
                        @Override public void release(HttpURLConnection connection) { releaseConnection(connection); }
                        @Override public void abort() { abortConnections(); }
                    }, () -> closed, new ApkDownloader.Progress() {
                        @Override public void update(long current, long size) { showProgress(current, size, false); }
                        @Override public void reconnecting(long current, long size, String reason) {
                            DiagnosticLog.log("update_retry", "reason=" + reason + " bytes=" + current + " total=" + size);
                            showProgress(current, size, true);
                        }
                        private void showProgress(long current, long size, boolean retrying) {
                            post(() -> { received = current; total = size; reconnecting = retrying; display(); });
                        }
                    }, ApkDownloader.DEFAULT);
                    long finished = downloader.download(url, part, asset.optLong("size", -1),
                            asset.optString("sha256", ""));
                    validate(part, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0), expected);
                    // The ready flag is cleared before the move, so a failed move never leaves it
                    // pointing at an old or partial file.
                    downloadPrefs().edit().remove("directReady").apply();
                    Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // commit() writes synchronously, so the ready flag and code are stored before
                    // the UI announces completion.
                    downloadPrefs().edit().putBoolean("directReady", true).putLong("code", expected).commit();
                    post(() -> { busy = false; received = finished; total = finished; downloading = false; show("下载完成"); action("立刻安装", this::prepareInstall); });
                } finally { UPDATE_FILE_LOCK.unlock(); }
            } catch (ApkDownloader.InvalidFile error) {
                post(() -> { finishProgress(); show(error.getMessage()); action("检查更新", this::check); });
            } catch (ApkDownloader.Cancelled ignored) {
            } catch (Exception error) {
                DiagnosticLog.error("update_download_error", error);
                post(() -> { finishProgress(); show("下载失败：" + error.getMessage()); action("重试下载", this::directDownload); });
            }
        });
    }
    /**
     * Returns the start offset of a Content-Range value, or -1 if it does not parse.
     */
    static long contentRangeStart(String value) {
        ApkDownloader.Range range = ApkDownloader.Range.parse(value);
        return range == null ? -1 : range.start;
    }
    /**
     * Returns true only when a recorded download (system id or ready flag) targets a code at or
     * below the installed one. A record with no code reads -1 and so counts as stale. It then
     * removes the system download, both APK files, the record and the available-release fields.
     */
    private boolean discardStaleDownload() {
        SharedPreferences prefs = downloadPrefs();
        if (!prefs.contains("id") && !prefs.getBoolean("directReady", false)) return false;
        long installed;
        try { installed = versionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)); }
        catch (PackageManager.NameNotFoundException error) { return false; }
        if (!staleDownload(prefs.getLong("code", -1), installed)) return false;
        long id = prefs.getLong("id", -1);
        if (id >= 0) {
            try { activity.getSystemService(DownloadManager.class).remove(id); }
            catch (RuntimeException ignored) { }
        }
        try { downloadFile().delete(); } catch (RuntimeException ignored) { }
        new File(activity.getCacheDir(), "updates/update.apk").delete();
        prefs.edit().clear().apply();
        availableRelease = null; availableUrl = null; availableCode = 0;
        return true;
    }
    static boolean staleDownload(long target, long installed) { return target <= installed; }
    /**
     * For example, 130000 ms without new bytes while running is stalled; 60000 ms is not, and a
     * successful or failed download never is.
     */
    static boolean stalled(int status, long inactiveMillis) {
        return status != DownloadManager.STATUS_SUCCESSFUL
                && status != DownloadManager.STATUS_FAILED && inactiveMillis >= 120_000L;
    }
    /**
     * Under 1 MiB, the amount is shown in whole KB, otherwise in whole MB by integer division:
     * 1572864 bytes shows "1 MB".
     */
    static String downloadState(int status, int reason, long downloaded) {
        String amount = downloaded < 1_048_576 ? (downloaded / 1024) + " KB" : (downloaded / 1024 / 1024) + " MB";
        if (status == DownloadManager.STATUS_PENDING)
            return "等待系统开始下载：" + amount;
        if (status == DownloadManager.STATUS_PAUSED)
            return (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI ? "系统要求等待Wi-Fi"
                    : reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ? "系统等待可用网络" :
                    reason == DownloadManager.PAUSED_WAITING_TO_RETRY ? "服务器响应失败，系统等待重试" :
                            "系统暂停下载（原因码：" + reason + "）") + "：" + amount;
        return (downloaded == 0 ? "正在连接下载服务器" : "系统正在下载") + "：" + amount;
    }
    /**
     * Checks that the file is non-empty and within the size limit, validates it against the
     * recorded code, and copies it to cache/updates/update.apk, the file ApkProvider serves,
     * before launching the installer.
     */
    private void prepareInstall() {
        if (busy || closed) return; busy = true;
        worker.execute(() -> {
            try {
                File source = downloadFile();
                if (source.length() == 0 || source.length() > ApkDownloader.MAX_BYTES) throw new IOException("安装包大小不正确");
                validate(source, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0),
                        downloadPrefs().getLong("code", -1));
                File directory = new File(activity.getCacheDir(), "updates"); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建安装目录");
                Files.copy(source.toPath(), new File(directory, "update.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
                post(() -> { finishProgress(); install(); });
            } catch (Exception error) {
                // If the download turns out to be stale, discardStaleDownload cleans up; otherwise
                // both files, the ready flag and the id are removed here, so a bad package is not
                // offered again.
                boolean discarded = false;
                try { discarded = discardStaleDownload(); } catch (RuntimeException ignored) { }
                if (!discarded) {
                    try { downloadFile().delete(); } catch (RuntimeException ignored) { }
                    new File(activity.getCacheDir(), "updates/update.apk").delete();
                    downloadPrefs().edit().remove("directReady").remove("id").apply();
                }
                boolean stale = discarded;
                post(() -> {
                    finishProgress();
                    if (stale) show("已安装的版本不低于这个安装包，旧安装包已清理。请重新检查更新。");
                    else show("更新未安装：" + error.getMessage() + "。已清理异常安装包，请重新检查更新。");
                    action("检查更新", this::check);
                });
            }
        });
    }
    /**
     * Stale records are cleared only when nothing is running. Returning from the permission screen
     * continues the install; otherwise polling resumes.
     */
    void resume() {
        foreground = true;
        if (!busy && discardStaleDownload()) { action(null, null); show("已清理旧版本的安装包，可重新检查更新"); }
        if (!awaitingPermission) { watchDownload(false); return; }
        awaitingPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else show("未允许安装此来源的应用，更新未安装。可重新点击检查。");
    }
    /**
     * Without install permission, the button opens the unknown-sources settings and sets
     * awaitingPermission for resume(). With permission, it sends a VIEW intent that grants read
     * access and also carries the URI in ClipData, where the grant applies too.
     */
    private void install() {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                show("请允许 Glass Keys 安装此来源的应用，返回后继续。安装仍需你在系统界面确认。"); action("允许安装", () -> { awaitingPermission = true;
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException error) { awaitingPermission = false; show("无法打开安装权限设置：" + error.getMessage()); }
                }); return;
            }
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("update", uri));
            activity.startActivity(install);
        }
        catch (RuntimeException error) { show("无法打开系统安装器：" + error.getMessage()); }
    }
    /**
     * closed is set first, so worker checks and post() stop. Connections are disconnected on a
     * separate thread, off the calling thread, and shutdownNow interrupts the worker. The view
     * references are dropped so that later display() and render calls return early.
     */
    void close() {
        closed = true; handler.removeCallbacks(pollDownload);
        if (!activeConns.isEmpty()) {
            Thread canceler = new Thread(this::abortConnections, "SoldaLia-UpdaterCancel");
            canceler.setDaemon(true);
            canceler.start();
        }
        worker.shutdownNow(); panel = null; badge = null; latestView = null; notesView = null;
        progressLabel = null; statusView = null; nextButton = null; progressBar = null;
    }
}
