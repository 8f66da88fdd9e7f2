/*
 * Serves next-word predictions from a read-only SQLite database shipped in the app assets. open
 * reads a 64-hex-digit version from an asset. When no file for that version exists, it copies the
 * database into app storage through a partial file and a rename, then tunes and probes the
 * database and deletes files left by other versions. lookup returns up to 48 candidates for one
 * prefix, highest weight first. The caller owns the returned object and closes it to release the
 * database.
 */
package com.soldalia.ime;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PredictionIndex implements AutoCloseable {
    private static final int LIMIT = 48;
    private final SQLiteDatabase database;

    private PredictionIndex(SQLiteDatabase database) {
        this.database = database;
    }

    static synchronized PredictionIndex open(Context context) throws IOException {
        // The bundled index is copied to a file named after its version.
        String version;
        try (InputStream stream = context.getAssets().open("prediction-index-version.txt")) {
            // 65 bytes fit 64 hex digits plus a trailing newline; longer content is cut off and
            // then fails the format check.
            byte[] digestBytes = new byte[65];
            int read = 0;
            while (read < digestBytes.length) {
                int count = stream.read(digestBytes, read, digestBytes.length - read);
                if (count == -1) break;
                read += count;
            }
            version = new String(digestBytes, 0, read, StandardCharsets.US_ASCII).trim();
        }
        // The check also ensures that the file name contains only hex digits after the prefix.
        if (!version.matches("[a-f0-9]{64}")) throw new IOException("Invalid prediction index version");
        File installed = new File(context.getFilesDir(), "prediction-" + version + ".sqlite");
        if (!installed.isFile()) {
            // Copying to a .partial file first means an interrupted copy never appears under the
            // final name.
            File temporary = new File(context.getFilesDir(), installed.getName() + ".partial");
            try {
                try (InputStream input = context.getAssets().open("prediction-index.sqlite");
                        FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Only publish bytes that reached storage.
                    output.getFD().sync();
                }
                if (!temporary.renameTo(installed)) {
                    throw new IOException("Cannot install prediction index");
                }
            } finally {
                // After a successful rename the partial file no longer exists; after a failure it
                // is removed here.
                if (temporary.exists()) temporary.delete();
            }
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                installed.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // A negative cache_size is measured in kibibytes, so the page cache is about 2 MiB.
            database.execSQL("PRAGMA cache_size=-2048");
            // Use normal file I/O rather than memory mapping.
            try (Cursor cursor = database.rawQuery("PRAGMA mmap_size=0", null)) {
                cursor.moveToFirst();
            }
            // Read the predictions table once so an unusable index fails here.
            try (Cursor cursor = database.rawQuery(
                    "SELECT next,weight,priority FROM predictions LIMIT 1", null)) {
                cursor.moveToFirst();
            }
            // Remove other versions and leftover partial copies.
            cleanupObsolete(context.getFilesDir(), installed);
            return new PredictionIndex(database);
        } catch (RuntimeException exception) {
            database.close();
            throw exception;
        }
    }

    /**
     * Deletes only regular files that match the versioned name or its partial copy, and does
     * nothing when the listing returns null.
     */
    static void cleanupObsolete(File filesDirectory, File installed) {
        File[] candidates = filesDirectory.listFiles();
        if (candidates == null) return;
        for (File candidate : candidates) {
            if (candidate.equals(installed) || !candidate.isFile()) continue;
            if (candidate.getName().matches("prediction-[a-f0-9]{64}\\.sqlite(?:\\.partial)?")) {
                candidate.delete();
            }
        }
    }

    @Override
    public void close() {
        database.close();
    }

    List<PinyinEngine.Candidate> lookup(String prefix) {
        List<PinyinEngine.Candidate> result = new ArrayList<>();
        // Skip the query when the lookup is already cancelled.
        if (Thread.currentThread().isInterrupted()) return result;
        String sql = "SELECT next,weight,priority FROM predictions "
                + "WHERE prefix=? ORDER BY weight DESC,priority DESC,next LIMIT " + LIMIT;
        try (Cursor cursor = database.rawQuery(sql, new String[]{prefix})) {
            while (cursor.moveToNext()) {
                // Cancellation during the read discards the rows already read.
                if (Thread.currentThread().isInterrupted()) {
                    return Collections.emptyList();
                }
                // A prediction carries no pinyin and consumes no input.
                PinyinEngine.Candidate candidate = new PinyinEngine.Candidate(
                        "", cursor.getString(0), cursor.getInt(1), 0);
                candidate.predictionPriority = cursor.getInt(2);
                result.add(candidate);
            }
        }
        return result;
    }
}
