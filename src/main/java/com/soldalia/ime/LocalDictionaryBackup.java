/*
 * Builds and restores a zip backup of the keyboard's local learning data and settings. export
 * reads preferences on the main thread, writes each piece as a file into a fresh cache directory,
 * records a SHA-256 hash of every allowed file in a manifest, then zips that directory. restore
 * unpacks into another fresh directory through unpack, which checks entry names, sizes and hashes
 * against the manifest. It then validates every part before merging it into the current data. Both
 * wrap their work directory in try/finally with cleanup, and every preference read or write goes
 * through onMain.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded local-dictionary archive with manifest-checked backup/restore. */
final class LocalDictionaryBackup {
    /**
     * Per-entry byte cap of 128 MiB, applied when sizing files for the manifest during export and
     * when copying each zip entry in either direction.
     */
    static final long FILE_LIMIT = 128L * 1024L * 1024L;
    /**
     * Cap of 256 MiB on the sum of all entries, checked in export's hashing loop and against
     * unpack's running total.
     */
    private static final long TOTAL_LIMIT = 256L * 1024L * 1024L;
    private static final String MANIFEST = "manifest.json";
    private static final String SETTINGS = "settings.json";
    /**
     * Entries every archive must contain; export writes all four even when the source text is
     * empty. Code indexes them by position (0 learning, 1 quick, 2 words, 3 recent emoji), so
     * reordering changes which data lands in which file.
     */
    private static final String[] REQUIRED = {
            "learning.tsv", "quick.tsv", "words.tsv", "recent-emoji.txt"
    };
    /**
     * Each schema name builds both the on-device path rime/user/<schema>.userdb and the archive
     * entry <schema>.userdb.txt.
     */
    private static final String[] NATIVE = {"luna_pinyin", "terra_pinyin"};
    /**
     * Whitelist of names that are hashed on export and accepted on restore. The manifest is absent
     * because it cannot hold its own hash; unpack admits it separately.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            SETTINGS, "learning.tsv", "quick.tsv", "words.tsv", "recent-emoji.txt",
            "handwriting.bin", "luna_pinyin.userdb.txt", "terra_pinyin.userdb.txt"));
    /**
     * Shape of the third tab field of a Rime userdb dump line: "c=3 d=0.5 t=120" matches, and
     * because d takes digits, dots, exponents and signs, "d=1e-3" passes too.
     */
    private static final Pattern RIME_VALUE = Pattern.compile(
            "c=-?\\d{1,10} d=[\\d.eE+\\-]+ t=\\d{1,19}");

    private LocalDictionaryBackup() {}

    /**
     * Each call creates a new uniquely named directory under the cache, so an export and a restore
     * never share files.
     */
    static File directory(Context context) throws IOException {
        return Files.createTempDirectory(context.getCacheDir().toPath(), "gk-words-").toFile();
    }

    /**
     * Deletes only direct children, which suffices because every entry name comes from a flat
     * whitelist with no slashes; if a child cannot be removed, the directory delete fails
     * silently.
     */
    static void cleanup(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        directory.delete();
    }

    /**
     * The limit is tested after each read but before that chunk is written, so at most limit bytes
     * reach the output; a stream of exactly limit bytes passes, one byte more throws. Returns the
     * byte count so unpack can track its running total, and a null stream is reported as an
     * IOException.
     */
    static long copy(InputStream input, OutputStream output, long limit)
            throws IOException {
        if (input == null || output == null) throw new IOException("无法打开所选文件");
        byte[] buffer = new byte[32 * 1024];
        long copied = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            copied += read;
            if (copied > limit) throw new IOException("文件超出可导入大小");
            output.write(buffer, 0, read);
        }
        return copied;
    }

    /**
     * Produces 64 lowercase hex characters; the AssertionError path covers SHA-256 being absent,
     * which every Java platform is required to provide.
     */
    private static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            try (InputStream input = new FileInputStream(file)) {
                for (int read; (read = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking keeps negative bytes as two hex digits, e.g. (byte) -1 becomes "ff"
                // rather than a sign-extended value.
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Runs the operation on the main looper and blocks the caller until it finishes. When already
     * on the main thread it runs inline, since posting and then waiting would block the thread
     * that must run the task. Off the main thread, errors come back wrapped in ExecutionException
     * from task.get.
     */
    private static <T> T onMain(Callable<T> operation) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return operation.call();
        FutureTask<T> task = new FutureTask<>(operation);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get();
    }

    /**
     * Reads an entire entry as UTF-8 text but refuses anything over 8 MiB, keeping in-memory
     * strings far below FILE_LIMIT.
     */
    private static String small(File directory, String name) throws IOException {
        File file = new File(directory, name);
        if (file.length() > 8L * 1024L * 1024L) throw new IOException("备份条目过大");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File directory, String name, String data) throws IOException {
        Files.write(new File(directory, name).toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    static void export(Context context, File output) throws Exception {
        Context app = context.getApplicationContext();
        File work = directory(app);
        try {
            // Result order is learning entries, quick phrases, recent emoji, settings JSON; note
            // below that index 2 goes to REQUIRED[3] and index 3 to settings.json.
            String[] snapshot = onMain(() -> {
                // Persist pending learning from the service before reading prefs.
                GlassInputService.flushLearningForTransfer();
                SharedPreferences learning = app.getSharedPreferences("learning", Context.MODE_PRIVATE);
                return new String[] {
                        learning.getString("entries", ""), learning.getString("quickPhrases", ""),
                        app.getSharedPreferences("emoji", Context.MODE_PRIVATE)
                                .getString("recent", ""),
                        BackupSettings.snapshot(app).toString()
                };
            });
            write(work, SETTINGS, snapshot[3]);
            write(work, REQUIRED[0], snapshot[0]);
            write(work, REQUIRED[1], snapshot[1]);
            write(work, REQUIRED[3], snapshot[2]);
            // words.tsv is always created, empty when no word dictionary exists, because unpack
            // rejects archives without it.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(work, REQUIRED[2])), StandardCharsets.UTF_8))) {
                if (WordDictionary.exists(app)) WordDictionary.get(app).exportWords(writer);
            }
            // The copy runs while holding the HandwritingMemory class monitor, serialising it with
            // any other code that synchronises on that class.
            synchronized (HandwritingMemory.class) {
                File handwriting = HandwritingMemory.file(app);
                if (handwriting.isFile()) Files.copy(handwriting.toPath(),
                        new File(work, "handwriting.bin").toPath());
            }
            for (String schema : NATIVE) {
                // Only schemas with an existing user dictionary are dumped.
                if (new File(app.getFilesDir(), "rime/user/" + schema + ".userdb").exists()) {
                    RimeEngine.prepareWorkspace(app);
                    // false selects the dump direction here; restore passes true to load the text
                    // back.
                    if (!RimeNative.transferDictionary(schema,
                            new File(work, schema + ".userdb.txt").getPath(), false))
                        throw new IOException("拼音学习记录导出失败");
                }
            }
            // HashSet order is unspecified, but the loop throws exactly when some file exceeds
            // FILE_LIMIT or the sum exceeds TOTAL_LIMIT; e.g. files of 100, 100 and 60 MiB sum to
            // 260 MiB and throw.
            JSONObject hashes = new JSONObject();
            long total = 0;
            for (String name : ALLOWED) {
                File file = new File(work, name);
                if (!file.isFile()) continue;
                total += file.length();
                if (file.length() > FILE_LIMIT || total > TOTAL_LIMIT)
                    throw new IOException("数据过大，无法生成备份");
                hashes.put(name, hash(file));
            }
            // This format/version pair is what unpack recognises as the current backup form.
            JSONObject manifest = new JSONObject()
                    .put("format", "SoldaLia.backup").put("version", 2)
                    .put("sha256", hashes);
            write(work, MANIFEST, manifest.toString());
            try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(output)))) {
                // Zips every file in the work directory, manifest included, as flat entries named
                // by file; requireNonNull throws if the listing fails.
                for (File file : Objects.requireNonNull(work.listFiles())) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream input = new FileInputStream(file)) {
                        copy(input, zip, FILE_LIMIT);
                    }
                    zip.closeEntry();
                }
            }
        } finally {
            cleanup(work);
        }
    }

    /**
     * Returns the validated settings for a version 2 backup, or null for a legacy version 1
     * archive, throwing IOException on any mismatch. No local data is touched here; files go only
     * into work.
     */
    private static JSONObject unpack(File archive, File work) throws Exception {
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(archive)) {
            long total = 0;
            for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                ZipEntry entry = all.nextElement();
                String name = entry.getName();
                // && binds tighter than ||, so an entry is rejected when its name is neither
                // whitelisted nor the manifest, or when it repeats; a repeat would otherwise
                // overwrite the first copy's file.
                if (!ALLOWED.contains(name) && !MANIFEST.equals(name)
                        || !entries.add(name)) throw new IOException("含未知或重复的备份条目");
                try (InputStream input = zip.getInputStream(entry);
                        OutputStream output = new FileOutputStream(new File(work, name))) {
                    // Each entry may use the smaller of the remaining total budget and its own cap
                    // (64 KiB for the manifest, FILE_LIMIT otherwise); after 200 MiB copied, a
                    // data entry gets at most 56 MiB.
                    total += copy(input, output, Math.min(TOTAL_LIMIT - total,
                            MANIFEST.equals(name) ? 64L * 1024L : FILE_LIMIT));
                }
            }
        } catch (ZipException error) {
            // Not a zip archive: point the user to the word-list importer instead.
            throw new IOException("请选择 SoldaLia 备份文件。第三方词表请到「辅助输入 → 导入词库」打开", error);
        }
        // Removing the manifest leaves entries holding exactly the data files that must appear in
        // the hash table.
        if (!entries.remove(MANIFEST) || !entries.containsAll(Arrays.asList(REQUIRED)))
            throw new IOException("备份文件不完整");
        JSONObject manifest = new JSONObject(small(work, MANIFEST));
        boolean legacyLocal = "SoldaLia.local-dictionary".equals(manifest.getString("format"))
                && manifest.getInt("version") == 1;
        boolean backup = "SoldaLia.backup".equals(manifest.getString("format"))
                && manifest.getInt("version") == 2;
        if (!legacyLocal && !backup) throw new IOException("无法读取这个版本的备份");
        // settings.json must be present for version 2 and absent for the legacy format.
        if (entries.contains(SETTINGS) != backup) throw new IOException("备份设置与版本不符");
        JSONObject hashes = manifest.getJSONObject("sha256");
        // Equal counts plus a matching hash for every archived name mean the manifest lists
        // exactly the archived data entries; optString returns "" for an unlisted name, which
        // never equals a hash.
        if (hashes.length() != entries.size()) throw new IOException("备份目录校验失败");
        for (String name : entries) {
            if (!hash(new File(work, name)).equals(hashes.optString(name)))
                throw new IOException("备份校验失败");
        }
        if (legacyLocal) return null;
        JSONObject settings = new JSONObject(small(work, SETTINGS));
        BackupSettings.validate(settings);
        return settings;
    }

    /**
     * Accepts a Rime user dictionary dump only if every data line has three tab-separated fields,
     * the first ending in a space, the second non-empty, the third matching RIME_VALUE, and the
     * line is at most 16 Ki characters. Blank and # lines are skipped, and a tick line with 1 to
     * 18 digits must be present; if several appear, the last decides.
     */
    private static void validateRime(File file) throws IOException {
        boolean tick = false;
        try (BufferedReader reader = Files.newBufferedReader(
                file.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#@/tick\t")) {
                    // substring(8) drops the eight-character prefix "#@/tick\t" before checking
                    // the digits.
                    tick = line.substring(8).matches("\\d{1,18}");
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\t", -1);
                if (line.length() > 16 * 1024 || fields.length != 3
                        || !fields[0].endsWith(" ") || fields[1].isEmpty()
                        || !RIME_VALUE.matcher(fields[2]).matches())
                    throw new IOException("拼音学习记录格式错误");
            }
        }
        if (!tick) throw new IOException("拼音学习记录不完整");
    }

    /**
     * Unpacking, reading the small text entries, parsing handwriting and validating the Rime dumps
     * all happen before the first write to local data. Writes then proceed in order: word
     * dictionary, Rime dictionaries, handwriting, preferences, and finally settings.
     */
    static TransferResult restore(Context context, File archive) throws Exception {
        Context app = context.getApplicationContext();
        File work = directory(app);
        try {
            JSONObject backupSettings = unpack(archive, work);
            String learning = small(work, REQUIRED[0]);
            String quick = small(work, REQUIRED[1]);
            String recent = small(work, REQUIRED[3]);
            File handwritingFile = new File(work, "handwriting.bin");
            List<HandwritingMemory.Entry> handwriting = handwritingFile.exists()
                    ? HandwritingMemory.readBackup(handwritingFile)
                    : Collections.<HandwritingMemory.Entry>emptyList();
            for (String schema : NATIVE) {
                File file = new File(work, schema + ".userdb.txt");
                if (file.exists()) validateRime(file);
            }
            File wordsFile = new File(work, REQUIRED[2]);
            WordDictionary.Result words = WordDictionary.get(app).insert(sink -> {
                try (BufferedReader reader = Files.newBufferedReader(
                        wordsFile.toPath(), StandardCharsets.UTF_8)) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // The -1 limit keeps trailing empty fields, so "word\treading\t" still
                        // yields three fields and then fails the frequency parse.
                        String[] fields = line.split("\t", -1);
                        if (fields.length != 3 || !WordReadings.validWord(fields[0])
                                || WordReadings.normalize(fields[1]).isEmpty())
                            throw new IOException("个人词库记录无效");
                        try {
                            sink.word(fields[0], fields[1], Integer.parseInt(fields[2]));
                        } catch (NumberFormatException error) {
                            throw new IOException("词频无效", error);
                        }
                    }
                }
            }, false);
            for (String schema : NATIVE) {
                File file = new File(work, schema + ".userdb.txt");
                if (!file.exists()) continue;
                RimeEngine.prepareWorkspace(app);
                if (!RimeNative.transferDictionary(schema, file.getPath(), true))
                    throw new IOException("拼音学习记录恢复失败");
            }
            if (!handwriting.isEmpty()) HandwritingMemory.merge(app, handwriting);
            onMain(() -> {
                // Flush pending learning first and read prefs fresh on the main
                // thread so the merge keeps the latest local additions.
                GlassInputService.flushLearningForTransfer();
                SharedPreferences prefs = app.getSharedPreferences(
                        "learning", Context.MODE_PRIVATE);
                String merged = PersonalLexicon.merge(prefs.getString("entries", ""), learning);
                List<QuickPhrases.Item> phrases = new ArrayList<>(QuickPhrases.parse(
                        prefs.getString("quickPhrases", "")));
                phrases.addAll(QuickPhrases.parse(quick));
                SharedPreferences emoji = app.getSharedPreferences(
                        "emoji", Context.MODE_PRIVATE);
                // Local emoji come first, then backup ones, deduplicated in first-seen order,
                // skipping empty or over-128-character keys and capped at 56; local "A\tB" plus
                // backup "B\tC" gives "A\tB\tC".
                LinkedHashSet<String> recentSet = new LinkedHashSet<>();
                for (String value : new String[] {emoji.getString("recent", ""), recent}) {
                    for (String emojiKey : value.split("\t")) {
                        if (!emojiKey.isEmpty() && emojiKey.length() <= 128
                                && recentSet.size() < 56) {
                            recentSet.add(emojiKey);
                        }
                    }
                }
                // commit reports failure as false, turned into an IOException; the emoji
                // preferences are written first, and short-circuiting skips the learning write if
                // that fails. generation rises by one per restore.
                if (!emoji.edit().putString("recent", String.join("\t", recentSet))
                        .commit()
                        || !prefs.edit().putString("entries", merged)
                        .putString("quickPhrases", QuickPhrases.serialize(phrases))
                        .putLong("generation", prefs.getLong("generation", 0L) + 1)
                        .commit()) throw new IOException("本机空间不足，无法保存");
                return null;
            });
            // Legacy archives restore data only: no settings are applied and no consent prompt is
            // requested.
            if (backupSettings == null) {
                return new TransferResult("已恢复旧版词库备份。" + "个人词库" + words.summary(), false);
            }
            onMain(() -> {
                BackupSettings.apply(app, backupSettings);
                return null;
            });
            // confirmImprovement is true when the restored settings turn improvementPlan on but no
            // local consent is recorded; a missing key throws JSONException.
            boolean consentRequired = backupSettings.getBoolean("improvementPlan")
                    && ImprovementPlan.consent(app).isEmpty();
            String message = "已恢复设置和学习记录。" + "个人词库" + words.summary();
            // The adaptive backdrop is not revived by a restore; it needs a fresh local grant.
            if (backupSettings.getJSONObject("appearance")
                    .optBoolean("adaptiveBackdrop", false)
                    && !AdaptiveBackdropSession.enabled(app)) {
                message += "。自适应背景需在本机重新授权";
            }
            return new TransferResult(message, consentRequired);
        } catch (JSONException error) {
            throw new IOException("备份清单无效", error);
        } finally {
            cleanup(work);
        }
    }

    /**
     * Carries the user-facing message and whether the caller should ask to confirm the improvement
     * plan.
     */
    static final class TransferResult {
        final String message;
        final boolean confirmImprovement;

        TransferResult(String message, boolean confirmImprovement) {
            this.message = message;
            this.confirmImprovement = confirmImprovement;
        }
    }
}
