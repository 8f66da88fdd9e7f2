/*
 * Keeps the user's own words in a private SQLite table and looks them up as input-method
 * candidates, either by spelled pinyin or by nine-key digit strings. A single shared helper serves
 * every caller. Imports push entries through the Sink/Source callback pair inside one transaction,
 * and each write that changes rows bumps a revision counter in the "learning" preferences. Rows
 * can also be listed in pages, deleted by id, or written out as tab-separated text.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class WordDictionary extends SQLiteOpenHelper {
    /**
     * Receives one entry at a time; insert() supplies the Sink that writes each entry as a row.
     */
    interface Sink {
        void word(String text, String reading, int frequency) throws IOException;
    }

    /**
     * Pushes every entry it has into the given sink; an IOException thrown here aborts the whole
     * insert() transaction.
     */
    interface Source {
        void read(Sink sink) throws IOException;
    }

    static final class Result {
        int added;
        int existing;
        int skipped;

        /**
         * The skipped part is left out when no lines were skipped.
         */
        String summary() {
            return "新增 " + added + " 条，已有 " + existing + " 条" +
                    (skipped == 0 ? "" : "，跳过 " + skipped + " 行");
        }
    }

    static final class Word {
        final long id;
        final String text;
        final String reading;

        Word(long id, String text, String reading) {
            this.id = id;
            this.text = text;
            this.reading = reading;
        }
    }

    /**
     * Rows per page for page(); page n starts at offset n*40.
     */
    static final int PAGE = 40;
    private static final String NAME = "personal-words.sqlite";
    private static WordDictionary instance;
    private final Context app;

    static boolean exists(Context context) {
        return context.getDatabasePath(NAME).isFile();
    }

    /**
     * Lazily creates one helper on the application context, so no activity is retained;
     * synchronized so concurrent first calls cannot open two helpers.
     */
    static synchronized WordDictionary get(Context context) {
        if (instance == null)
            instance = new WordDictionary(context.getApplicationContext());
        return instance;
    }

    private WordDictionary(Context context) {
        super(context, NAME, null, 1);
        app = context;
        // Write-ahead logging lets lookups in matches() read while insert() holds its write
        // transaction.
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        // code is the reading with spaces removed, and digits is its nine-key form;
        // UNIQUE(word,code) is what makes INSERT OR IGNORE in insert() detect duplicates.
        database.execSQL("CREATE TABLE words(" +
                "id INTEGER PRIMARY KEY, word TEXT NOT NULL, " +
                "reading TEXT NOT NULL, code TEXT NOT NULL, " +
                "digits TEXT NOT NULL, weight INTEGER NOT NULL, " +
                "UNIQUE(word,code))");
        // Both indexes follow the WHERE column plus the weight DESC,id DESC order used by
        // matches().
        database.execSQL("CREATE INDEX words_code " +
                "ON words(code,weight DESC,id DESC)");
        database.execSQL("CREATE INDEX words_digits " +
                "ON words(digits,weight DESC,id DESC)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int from, int to) {
        // The version passed to the constructor is fixed at 1, so this is reached only if that
        // number is raised.
        throw new IllegalStateException("Unsupported dictionary version");
    }

    int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "words");
    }

    List<Word> page(int page) {
        List<Word> words = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,word,reading FROM words ORDER BY id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(PAGE), String.valueOf((long) page * PAGE) })) {
            while (cursor.moveToNext()) {
                words.add(new Word(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return words;
    }

    List<PinyinEngine.Candidate> matches(String input, boolean numeric, String digitPrefix) {
        // Digit input is keyed by its nine-key form, letter input by canonical pinyin without
        // apostrophes; an empty key returns nothing.
        String key = numeric ? InputQuality.nineDigits(input) :
                PinyinSpelling.canonical(input.replace("'", ""));
        if (key.isEmpty())
            return Collections.emptyList();
        String query = "SELECT word,code,weight,reading FROM words WHERE " +
                (numeric ? "digits" : "code") + "=?";
        List<String> arguments = new ArrayList<>();
        arguments.add(key);
        if (numeric && !digitPrefix.isEmpty()) {
            // Rows must have a code starting with digitPrefix; multi-syllable readings also need
            // either an exact code match or the prefix letters in order before a space. For prefix
            // "ni" the last pattern is "n%i% %".
            query += " AND code LIKE ? AND (instr(reading,' ')=0 OR code=? OR reading LIKE ?)";
            arguments.add(digitPrefix + "%"); arguments.add(digitPrefix);
            StringBuilder pattern = new StringBuilder();
            for (char digit : digitPrefix.toCharArray())
                pattern.append(digit).append('%');
            arguments.add(pattern + " %");
        }
        if (!numeric && input.indexOf('\'') >= 0) {
            // Each apostrophe-separated part becomes its letters joined by % and ended by " %",
            // matched against the reading padded with spaces. For "xi'an" the pattern is "%x%i%
            // %a%n% %", which matches " xi an ". Readings without a space always pass.
            query += " AND (instr(reading,' ')=0 OR (' '||reading||' ') LIKE ?)";
            StringBuilder pattern = new StringBuilder("%");
            for (String part : input.split("'")) {
                for (char letter : PinyinSpelling.canonical(part).toCharArray())
                    pattern.append(letter).append('%');
                pattern.append(" %");
            }
            arguments.add(pattern.toString());
        }
        List<PinyinEngine.Candidate> candidates = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(query +
                        " ORDER BY weight DESC,id DESC LIMIT 24",
                arguments.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                // Every row becomes a candidate with the constant score 950_000 spanning the whole
                // input; the raw input is attached only for letter input.
                PinyinEngine.Candidate candidate = new PinyinEngine.Candidate(
                        cursor.getString(1), cursor.getString(0), 950_000,
                        input.length(), numeric ? null : input);
                candidate.userSelected = true;
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    void changed() {
        // hasCustomWords is recomputed from the row count, and the revision always grows by one.
        SharedPreferences store =
                app.getSharedPreferences("learning", Context.MODE_PRIVATE);
        store.edit()
                .putBoolean("hasCustomWords", count() > 0)
                .putLong("dictionaryRevision",
                        store.getLong("dictionaryRevision", 0) + 1)
                .apply();
    }

    void remove(long id) {
        // The revision is bumped only when a row was actually deleted.
        if (getWritableDatabase().delete("words", "id=?",
                new String[] { String.valueOf(id) }) > 0)
            changed();
    }

    Result insert(Source source, boolean requireImport) throws IOException {
        SQLiteDatabase database = getWritableDatabase();
        Result result = new Result();
        // The whole source runs in one transaction, so an exception from the source or below
        // leaves no partial import.
        database.beginTransactionNonExclusive();
        try (SQLiteStatement insert =
                     database.compileStatement("INSERT OR IGNORE INTO words(word,reading,code,digits,weight) VALUES(?,?,?,?,?)");
                 SQLiteStatement update =
                         database.compileStatement("UPDATE words SET weight=max(weight,?),reading=CASE WHEN instr(reading,' ')=0 THEN ? ELSE reading END WHERE word=? AND code=?")) {
            source.read((text, reading, frequency) -> {
                text = text.trim();
                if (!WordReadings.validWord(text)) {
                    result.skipped++;
                    return;
                }
                // An empty reading is inferred from the word; a compact code that is empty or
                // longer than 384 characters skips the entry.
                String value = reading.isEmpty() ? WordReadings.infer(app, text) :
                        WordReadings.normalize(reading);
                String compact = value.replace(" ", "");
                if (compact.isEmpty() || compact.length() > 384) {
                    result.skipped++;
                    return;
                }
                insert.bindString(1, text);
                insert.bindString(2, value);
                insert.bindString(3, compact);
                insert.bindString(4, PinyinEngine.digits(compact));
                insert.bindLong(5, frequency);
                // executeInsert returns -1 when UNIQUE(word,code) ignored the row, so the entry
                // counts as existing and is updated instead.
                if (insert.executeInsert() == -1) {
                    result.existing++;
                    update.bindLong(1, frequency);
                    update.bindString(2, value);
                    update.bindString(3, text);
                    update.bindString(4, compact);
                    update.executeUpdateDelete();
                } else {
                    result.added++;
                }
            });
            // Throwing here skips setTransactionSuccessful, so endTransaction rolls back.
            if (requireImport && result.added + result.existing == 0)
                throw new IOException("文件中没有可用的拼音词条");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The revision is bumped outside the transaction, and only when some entry was added or
        // already existed.
        if (result.added + result.existing > 0)
            changed();
        return result;
    }

    /**
     * Writes one line per row in id order as word, reading and weight separated by tabs; the
     * writer is left open for the caller.
     */
    void exportWords(Writer writer) throws IOException {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT word,reading,weight FROM words ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                writer.write(cursor.getString(0));
                writer.write('\t');
                writer.write(cursor.getString(1));
                writer.write('\t');
                writer.write(Integer.toString(cursor.getInt(2)));
                writer.write('\n');
            }
        }
    }
}
