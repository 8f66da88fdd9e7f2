/*
 * Collects input sequences in which the user picked or corrected a candidate, queues them as JSON
 * in a local SQLite database and uploads them, all only while a consent token is stored.
 * Composition gathers conversion steps on the input side and hands finished sequences to the
 * single worker thread. The worker checks the token, applies a daily quota through offer() and
 * then wakes drain(). drain() sends rows oldest first and deletes each one after sending it; on
 * failure it schedules a retry in 15 minutes. Changing consent replaces the token, and rows under
 * any other token are deleted instead of sent.
 */
package com.soldalia.ime;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImprovementPlan {
    static final String TITLE = "输入改进计划";
    static final String AGREEMENT = "输入改进计划协议";
    /**
     * Maximum number of rows offer() inserts for one day value; offers beyond it are dropped.
     */
    static final int DAILY_LIMIT = 20;

    private static final String KEY = "consent_v2";
    /**
     * Single daemon thread, so every database write, upload and retry submitted here runs one at a
     * time in submission order.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "soldalia-input-improvement");
        thread.setDaemon(true);
        return thread;
    });

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("input_improvement", Context.MODE_PRIVATE);
    }

    /**
     * Returns the current consent token, or an empty string when none is stored. If a consent_v1
     * entry is present, the whole preferences file is cleared first, which discards any token in
     * it. The check is repeated under the class lock so that only one caller clears.
     */
    static String consent(Context context) {
        SharedPreferences state = state(context);
        if (state.contains("consent_v1")) {
            synchronized (ImprovementPlan.class) {
                if (state.contains("consent_v1")) {
                    state.edit().clear().apply();
                }
            }
        }
        return state.getString(KEY, "");
    }

    /**
     * Stores a fresh random token when enabling and an empty one when disabling, so each opt-in
     * starts a new token. apply() updates the in-memory preferences at once. The cleanup on the
     * worker therefore reads the new consent and deletes every row whose token differs from it.
     */
    static synchronized void enable(Context context, boolean enabled) {
        Context application = context.getApplicationContext();
        state(application).edit().clear()
                .putString(KEY, enabled ? UUID.randomUUID().toString() : "")
                .apply();
        worker.execute(() -> db(application).delete("queue", "token<>?", new String[]{consent(application)}));
    }

    /**
     * Starts at most one drain. Nothing happens without consent, while a drain is running, or
     * while a retry is pending, because the retry calls wake itself. Static synchronized methods
     * use the class monitor, the same lock taken in drain() and in the retry task.
     */
    static synchronized void wake(Context context) {
        Context application = context.getApplicationContext();
        if (consent(application).isEmpty() || draining || retryTask != null) {
            return;
        }
        draining = true;
        worker.execute(() -> drain(application));
    }

    /**
     * Runs on the worker. A sequence whose token is no longer the current consent is dropped,
     * which covers consent changing after accept() queued it. kind is composition when the first
     * step has no context and prediction otherwise. An accepted insert triggers an upload, and
     * JSON or database errors only log a warning.
     */
    private static void enqueue(Context context, Confirmed sequence, Confirmed replaced) {
        Step first = sequence.steps.get(0);
        if (!first.token.equals(consent(context))) {
            return;
        }
        try {
            JSONObject payload = InputReports.envelope("improvement", 3).put("consent", 2)
                    .put("layout", first.layout)
                    .put("kind", first.context.isEmpty() ? "composition" : "prediction")
                    .put("input", sequence.input).put("context", first.context)
                    .put("steps", sequence.sequence())
                    .put("chosen", sequence.text);
            if (replaced != null) {
                payload.put("replaced", new JSONObject().put("input", replaced.input)
                        .put("steps", replaced.sequence()).put("chosen", replaced.text));
            }
            if (offer(db(context), first.token, payload.toString(), System.currentTimeMillis(),
                    UsageStats.today())) {
                wake(context);
            }
        } catch (JSONException | SQLException ignored) {
            Log.w("InputImprovement", "Unable to queue correction");
        }
    }

    /**
     * A finished sequence holds the raw input, the delivered text, its starting anchor or -1, and
     * its own copy of the step list.
     */
    static final class Confirmed {
        final String input, text;
        final int start;
        final List<Step> steps;

        Confirmed(String input, String text, List<Step> steps, int start) {
            this.input = input;
            this.text = text;
            this.steps = new ArrayList<>(steps);
            this.start = start;
        }

        JSONArray sequence() throws JSONException {
            JSONArray array = new JSONArray();
            for (Step step : steps) {
                array.put(step.json());
            }
            return array;
        }
    }

    /**
     * Database kept in the no-backup files directory. queue holds pending payloads in insertion
     * order by seq, and quota holds a single row (id 1) with the current day and the number of
     * rows inserted on it.
     */
    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, new File(context.getNoBackupFilesDir(), "improvement-v2.sqlite").getPath(),
                    null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE queue(seq INTEGER PRIMARY KEY,token TEXT NOT NULL,"
                    + "created INTEGER NOT NULL,body TEXT NOT NULL)");
            db.execSQL("CREATE TABLE quota(id INTEGER PRIMARY KEY, day INTEGER NOT NULL,"
                    + " n INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One conversion step. options and initial are lists of string pairs whose first element is
     * the text shown. rank is the 1-based position of the chosen entry in options, and initial
     * holds the options first offered.
     */
    static final class Step {
        final String token, layout, raw, locked, context;
        final List<String[]> options, initial;
        final int rank;
        final boolean corrected;

        Step(String token, String layout, String raw, String locked, String context,
                List<String[]> options, List<String[]> initial, int rank, boolean corrected) {
            this.token = token;
            this.layout = layout;
            this.raw = raw;
            this.locked = locked;
            this.context = context;
            this.options = options;
            this.initial = initial;
            this.rank = rank;
            this.corrected = corrected;
        }

        /**
         * && binds tighter than ||, so a step counts as changed when a non-first option was
         * chosen, when it is marked corrected, or when the first initial option differs from the
         * chosen one. Example: rank 1 with initial[0] {"a","b"} and options[0] {"a","c"} is
         * changed; with both {"a","b"} it is not.
         */
        boolean changed() {
            return rank > 1 || corrected || !initial.isEmpty()
                    && !Arrays.equals(initial.get(0), options.get(rank - 1));
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("raw", raw).put("locked", locked).put("rank", rank)
                    .put("corrected", corrected).put("options", array(options)).put("initial", array(initial));
        }

        /**
         * Each entry is written as a two-element array; elements past the second are left out.
         */
        private static JSONArray array(List<String[]> values) {
            JSONArray array = new JSONArray();
            for (String[] value : values) {
                array.put(new JSONArray().put(value[0]).put(value[1]));
            }
            return array;
        }
    }

    /**
     * Tracks one composition that may be committed in several partial steps. It also keeps the
     * last finished sequence, so that retyping it after deleting it backwards can be reported as a
     * replacement. The caller sets commitAnchor and rewrote, and reads previous and previousToken.
     */
    static final class Composition {
        private final List<Step> steps = new ArrayList<>();
        private String consumed = "", delivered = "", lastRemaining = "";
        private int lastDeletedAt = -1, firstAnchor = -1;
        private Confirmed recent, replacing;
        String previous = "", previousToken = "";
        int commitAnchor = -1;
        boolean rewrote;

        /**
         * Drops the composition in progress but keeps recent, lastDeletedAt, commitAnchor and
         * rewrote, so a rewrite of the last finished text can still be matched.
         */
        void backspace() {
            steps.clear();
            consumed = "";
            delivered = "";
            lastRemaining = "";
            previous = "";
            previousToken = "";
            firstAnchor = -1;
            replacing = null;
        }

        /**
         * Follows a run of single deletions backwards through recent's text. The first must be at
         * the text's end, each next one exactly one position earlier, and cursor must stay above
         * the start. Example: with start 10 and text "abc", 13, 12 and 11 are accepted in that
         * order; 10, a repeat or any other position drops recent.
         */
        void deleted(int cursor) {
            if (recent != null && cursor > recent.start && cursor <= recent.start + recent.text.length()
                    && (lastDeletedAt >= 0 || cursor == recent.start + recent.text.length())
                    && (lastDeletedAt < 0 || cursor == lastDeletedAt - 1)) {
                lastDeletedAt = cursor;
            } else {
                recent = null;
                lastDeletedAt = -1;
            }
        }

        void reset() {
            backspace();
            recent = null;
            lastDeletedAt = -1;
            commitAnchor = -1;
            rewrote = false;
        }

        /**
         * True when the chosen texts of all steps so far plus the addition, joined in order, equal
         * displayed; false when there are no steps yet.
         */
        boolean matchesCommit(Step addition, String displayed) {
            if (steps.isEmpty() || addition == null) {
                return false;
            }
            StringBuilder preview = new StringBuilder();
            for (Step step : steps) {
                preview.append(step.options.get(step.rank - 1)[0]);
            }
            preview.append(addition.options.get(addition.rank - 1)[0]);
            return preview.toString().equals(displayed);
        }

        /**
         * A step starts over when it lacks the current consent, uses another token or layout than
         * the first step, or has raw text that does not continue the last unconverted tail. While
         * remaining is non-empty, the composition is only partly converted and the method waits
         * for more steps. Otherwise the sequence is finished and is queued on the worker if any
         * step changed or it replaced different earlier text.
         */
        void accept(Context context, Step step, String remaining, String displayed) {
            if (step == null || !step.token.equals(consent(context))) {
                reset();
                return;
            }
            if (!steps.isEmpty() && (!step.token.equals(steps.get(0).token)
                    || !step.layout.equals(steps.get(0).layout)
                    || !lastRemaining.isEmpty() && !step.raw.startsWith(lastRemaining))) {
                reset();
            }
            // The first displayed commit fixes the anchor. The last finished composition becomes
            // the text being replaced when it started at that anchor, was deleted backwards past
            // it after a rewrite, and used the same token and layout.
            if (!displayed.isEmpty() && firstAnchor < 0) {
                firstAnchor = commitAnchor;
                if (rewrote && recent != null && recent.start == commitAnchor
                        && lastDeletedAt > commitAnchor && recent.steps.get(0).token.equals(step.token)
                        && recent.steps.get(0).layout.equals(step.layout) && step.context.isEmpty()) {
                    replacing = recent;
                }
            }
            steps.add(step);
            String input = consumed + step.raw;
            delivered += displayed;
            if (!remaining.isEmpty()) {
                // Only the converted prefix joins consumed. Example: raw "abcd" with remaining
                // "cd" adds "ab", so the next input starts with "ab" and the next raw must start
                // with "cd".
                if (step.raw.endsWith(remaining)) {
                    consumed += step.raw.substring(0, step.raw.length() - remaining.length());
                }
                lastRemaining = remaining;
                return;
            }
            if (delivered.isEmpty()) {
                reset();
                return;
            }
            boolean changed = false;
            for (Step candidate : steps) {
                changed |= candidate.changed();
            }
            Confirmed sequence = new Confirmed(input, delivered, steps, firstAnchor);
            // A replacement is reported only when the new text differs from the old text.
            Confirmed previousReplacement = replacing != null && !delivered.equals(replacing.text)
                    ? replacing : null;
            if (changed || previousReplacement != null) {
                Context target = context.getApplicationContext();
                worker.execute(() -> enqueue(target, sequence, previousReplacement));
            }
            reset();
            // Only compositions with a known anchor can be replaced later; reset() above already
            // cleared the previous candidate.
            if (step.context.isEmpty() && sequence.start >= 0) {
                recent = sequence;
            }
            previous = sequence.text;
            previousToken = step.token;
        }
    }

    /**
     * Opens the helper lazily; every call shown here comes from a task on the single worker
     * thread.
     */
    private static SQLiteDatabase db(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store.getWritableDatabase();
    }

    /**
     * Inserts one payload in a transaction after pruning rows older than 30 days and rolling the
     * quota over to day. Returning false skips setTransactionSuccessful, so the pruning and quota
     * changes roll back too. Example: with quota day 5 and n 20, day 5 is refused; day 6 resets n
     * to 0, inserts and leaves n at 1.
     */
    static boolean offer(SQLiteDatabase db, String token, String payload, long now, int day) {
        db.beginTransaction();
        try {
            db.delete("queue", "created<?", new String[]{Long.toString(now - TimeUnit.DAYS.toMillis(30))});
            // Creates the quota row on first use; OR IGNORE keeps an existing row.
            db.execSQL("INSERT OR IGNORE INTO quota VALUES(1,?,0)", new Object[]{day});
            db.execSQL("UPDATE quota SET day=?,n=0 WHERE id=1 AND day<>?", new Object[]{day, day});
            try (Cursor quota = db.rawQuery("SELECT n FROM quota WHERE id=1", null)) {
                if (!quota.moveToFirst() || quota.getInt(0) >= DAILY_LIMIT) {
                    return false;
                }
            }
            ContentValues row = new ContentValues();
            row.put("token", token);
            row.put("created", now);
            row.put("body", payload);
            db.insertOrThrow("queue", null, row);
            db.execSQL("UPDATE quota SET n=n+1 WHERE id=1");
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes expired rows and rows under other tokens, then sends rows one by one in seq order
     * and deletes each after it is sent. A row whose token stopped matching during the loop is
     * deleted unsent. A failed send, an IOException or an SQLException stops the loop and
     * schedules a retry; an empty queue ends without one.
     */
    private static void drain(Context context) {
        boolean retry = false;
        try {
            SQLiteDatabase db = db(context);
            db.delete("queue", "created<? OR token<>?", new String[]{
                    Long.toString(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)),
                    consent(context)});
            while (true) {
                long id;
                String token, payload;
                try (Cursor row = db.rawQuery("SELECT seq,token,body FROM queue ORDER BY seq LIMIT 1", null)) {
                    if (!row.moveToFirst()) {
                        return;
                    }
                    id = row.getLong(0);
                    token = row.getString(1);
                    payload = row.getString(2);
                }
                if (token.equals(consent(context)) && !InputReports.sendImprovement(payload)) {
                    retry = true;
                    return;
                }
                db.delete("queue", "seq=?", new String[]{Long.toString(id)});
            }
        } catch (IOException | SQLException ignored) {
            retry = true;
        } finally {
            // Cleared under the same lock wake() uses, so a wake after this point can start a new
            // drain.
            synchronized (ImprovementPlan.class) {
                draining = false;
                if (retry) {
                    scheduleRetry(context);
                }
            }
        }
    }

    /**
     * Called with the class lock held, and keeps a single pending retry. The task clears retryTask
     * before calling wake, because wake refuses to start while retryTask is set.
     */
    private static void scheduleRetry(Context context) {
        if (retryTask != null && !retryTask.isDone()) {
            return;
        }
        retryTask = worker.schedule(() -> {
            synchronized (ImprovementPlan.class) {
                retryTask = null;
            }
            wake(context);
        }, 15, TimeUnit.MINUTES);
    }

    /**
     * Guarded by the class monitor. draining is true from wake until the finally block in drain(),
     * and retryTask is non-null while a retry is scheduled.
     */
    private static boolean draining;
    private static ScheduledFuture<?> retryTask;
    /**
     * Created by db() on the worker thread and reused afterwards.
     */
    private static Store store;
    private ImprovementPlan() {
    }
}
