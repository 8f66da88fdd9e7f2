/*
 * Wraps a native Rime session for an input method, keeping the caller's composing buffer,
 * committed text and candidate lists in step with it. A process-wide bootstrap installs versioned
 * shared assets and initialises the native library once. Each engine then creates a session whose
 * schema name is built from the mode and the learning flag. Most edits end in accept(), which
 * records the new state, queues committed text and copies the session input into the composing
 * buffer. In deferred modes, edits may only update composing and desiredInput and signal the
 * native side; synchronizeInput() replays that desired input into the session before later reads
 * or edits, and candidate reads may run as cancellable background decodes. The engine monitor
 * serialises session calls, lifecycleLock guards the fields shared with close and commit handling,
 * and nothing reaches the session until initialize() has set ready.
 */
package com.soldalia.ime;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Owns at most one RimeSession at a time, swapped by configureLocked and dropped by close; the
 * nested lock order used below is bootstrapLock, then the engine monitor, then lifecycleLock.
 */
final class RimeEngine implements AutoCloseable {
    /**
     * One shared thread runs bootstrap tasks and asynchronous closes in submission order, so a
     * queued close runs after any bootstrap task queued before it.
     */
    private static final ExecutorService bootstrapWorker = Executors.newSingleThreadExecutor();
    private static final Object bootstrapLock = new Object();
    /**
     * Guarded by bootstrapLock and set only after native initialisation succeeds, so a failed
     * attempt is retried on the next call.
     */
    private static boolean bootstrapped;

    static void executeBootstrap(Runnable task) {
        bootstrapWorker.execute(task);
    }

    /**
     * Buffer shared with the caller; its writes here go through lifecycleLock, or through the
     * engine monitor in paths that already hold it.
     */
    private final StringBuilder composing;
    private volatile RimeSession session;
    private volatile boolean ready;
    private volatile boolean closed;
    /**
     * Name of the live session's schema; it is empty before initialisation and after close, and
     * configureLocked compares against it to skip rebuilding an identical session.
     */
    private String schema = "";
    private volatile String mode = "nine";
    private volatile boolean learning = true;
    private volatile boolean correctionEnabled = true;
    private volatile int fuzzyMask = 0;
    /**
     * state is the newest session state the engine knows; uiState is the one last published for
     * display. Readers prefer uiState, which lags when a background decode is cancelled.
     */
    private volatile RimeSession.State state;
    private volatile RimeSession.State uiState;
    /**
     * Cached state read with a wider candidate page, valid only for the revision it was read at;
     * expandedLimit is the page size it was read with.
     */
    private RimeSession.State expandedState;
    private int expandedLimit;
    private final Object lifecycleLock = new Object();
    /**
     * Text committed by the session but not yet taken by takeCommit(), guarded by lifecycleLock.
     */
    private String pendingCommit = "";
    /**
     * Input the UI wants the session to hold; in deferred mode it can run ahead of state.input
     * until synchronizeInput() catches up.
     */
    private volatile String desiredInput = "";
    /**
     * Set when a background decode was cancelled, so the session input may be stale and the next
     * sync must replace it outright rather than step by one key.
     */
    private boolean replaceCancelledInput;
    /**
     * Once enableDeferredInput() sets this, no method here clears it.
     */
    private volatile boolean deferredInput;
    private final TouchTrail touchTrail = new TouchTrail();

    RimeEngine(StringBuilder composing) {
        this.composing = composing;
    }

    /**
     * Returns early when already ready or closed; both checks repeat under the inner lock because
     * another thread may finish or close between them.
     */
    void initialize(Context context) throws IOException {
        synchronized (bootstrapLock) {
            if (closed || ready) return;
            prepareWorkspace(context);
            synchronized (this) {
                if (closed || ready) return;
                // For example mode "nine" with learning off gives "glass_nine_private".
                String desired = "glass_" + mode + (learning ? "" : "_private");
                RimeSession created = new RimeSession(desired);
                // Only schemas whose name starts with "glass_pinyin" get the touch trail.
                if (desired.startsWith("glass_pinyin")) created.setTouchTrail(touchTrail);
                applyAssistOptions(created, correctionEnabled, fuzzyMask);
                // If reading the first state fails, initialState closes the new session and
                // rethrows, so no half-built session is left behind.
                RimeSession.State initial = initialState(created);
                final boolean canInitialize;
                // Publishing under lifecycleLock means close() either sees the new session and
                // closes it, or has already set closed and the session is discarded below.
                synchronized (lifecycleLock) {
                    canInitialize = !closed;
                    if (canInitialize) {
                        session = created;
                        schema = desired;
                        state = initial;
                        uiState = initial;
                        ready = true;
                    }
                }
                if (!canInitialize) {
                    created.close();
                    return;
                }
                // Re-reads mode and learning, which configure() writes directly while not ready
                // and may have changed during session creation; if they now give a different
                // schema the session is rebuilt, otherwise only the fields are recorded.
                configureLocked(mode, learning, true);
                // configureAssist() only stores its values while not ready, so the current values
                // are applied again here.
                applyAssistOptions(session, correctionEnabled, fuzzyMask);
            }
        }
    }

    /**
     * The process-wide bootstrap: installs the shared data, creates the user directory and
     * initialises the native engine once. A failure throws and leaves bootstrapped false.
     */
    static void prepareWorkspace(Context context) throws IOException {
        synchronized (bootstrapLock) {
            // Only the first successful call does the work; later calls return at once, even from
            // another engine.
            if (bootstrapped) return;
            long startedAt = DiagnosticLog.start();
            File shared = installAssets(context);
            File user = new File(context.getFilesDir(), "rime/user");
            // A directory that already exists is reused; mkdirs failing on a missing directory
            // aborts the bootstrap.
            if (!user.isDirectory() && !user.mkdirs()) {
                throw new IOException("Cannot create Rime user directory");
            }
            DiagnosticLog.finish("rime_assets", startedAt);
            startedAt = DiagnosticLog.start();
            // Must follow asset installation because the native side is given both directory
            // paths.
            if (!RimeNative.initialize(shared.getAbsolutePath(), user.getAbsolutePath())) {
                throw new IOException("Rime initialization failed");
            }
            DiagnosticLog.finish("rime_native_initialize", startedAt);
            bootstrapped = true;
        }
    }

    void configureAssist(boolean correction, int fuzzy) {
        // A repeated setting, or any call after close, changes nothing; this early check runs
        // without a lock.
        if (closed || (correction == correctionEnabled && fuzzy == fuzzyMask)) return;
        correctionEnabled = correction;
        fuzzyMask = fuzzy;
        // While not ready the values are only stored, and initialize() applies them once the
        // session exists.
        if (!ready) return;
        synchronized (this) {
            if (!closed && ready && session != null) applyAssistOptions(session, correctionEnabled, fuzzyMask);
        }
    }

    /**
     * Turns the correction flag into an inverted "off" option and switches each fuzzy rule option
     * on only when its bit is set in the mask; a mask of 0 turns every rule option off.
     */
    private static void applyAssistOptions(RimeSession target, boolean correction, int fuzzy) {
        if (target == null) return;
        try {
            target.setOption("glass_correction_off", !correction);
            for (InputAssistSettings.FuzzyRule rule : InputAssistSettings.RULES) {
                target.setOption(rule.rimeOption, (fuzzy & rule.bit) != 0);
            }
        } catch (LinkageError | RuntimeException ignored) {
            // Assist options are applied on a best-effort basis.
        }
    }

    /**
     * Synchronized on the class, so two engines cannot copy into the same directory at once.
     */
    static synchronized File installAssets(Context context) throws IOException {
        String version;
        try (InputStream input = context.getAssets().open("rime-assets-version.txt")) {
            // Room for 64 hex characters plus one extra byte such as a trailing newline, which
            // trim() removes before the format check.
            byte[] bytes = new byte[65];
            int read = 0;
            while (read < bytes.length) {
                int count = input.read(bytes, read, bytes.length - read);
                if (count == -1) break;
                read += count;
            }
            version = new String(bytes, 0, read, StandardCharsets.US_ASCII).trim();
        }
        // The version must be exactly 64 lowercase hex characters; it names the shared directory,
        // so anything else is rejected before any path is built.
        if (!version.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid Rime asset version");
        }
        File container = new File(context.getFilesDir(), "rime");
        File destination = new File(container, "shared-" + version);
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("Cannot create Rime shared directory");
        }
        // The marker is created only after every file is copied, so an interrupted install is
        // copied again on the next call.
        File marker = new File(destination, ".assets-complete");
        if (!marker.isFile()) {
            copyAssets(context, "rime", destination);
            if (!marker.createNewFile()) throw new IOException("Cannot mark Rime assets installed");
        }
        File[] siblings = container.listFiles();
        if (siblings != null) {
            for (File sibling : siblings) {
                // Only directories named like other asset versions or dictionary copies are
                // removed; the live destination and unrelated entries are skipped.
                if (sibling.equals(destination) || !sibling.isDirectory()
                        || !sibling.getName().matches("shared-(?:[a-f0-9]{64}|dictionary-[a-zA-Z0-9-]+)")) continue;
                try (Stream<Path> tree = Files.walk(sibling.toPath())) {
                    // Reverse path order visits children before their parents, so each directory
                    // is already empty when it is deleted.
                    for (Path path : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException ignored) {
                    // Stale asset directories are removed on a best-effort basis.
                }
            }
        }
        return destination;
    }

    /**
     * Marks the engine closed at once so new calls return early, then queues the blocking close()
     * on the bootstrap thread, where it may wait for the engine monitor without blocking the
     * caller.
     */
    void closeAsync() {
        synchronized (lifecycleLock) {
            closed = true;
            ready = false;
        }
        executeBootstrap(this::close);
    }

    /**
     * Recursively mirrors an asset directory; an entry that lists children is treated as a
     * directory, any other entry is copied as a file.
     */
    private static void copyAssets(Context context, String assetPath, File destination) throws IOException {
        String[] children = context.getAssets().list(assetPath);
        if (children == null) return;
        for (String child : children) {
            File childDestination = new File(destination, child);
            String childAsset = assetPath + "/" + child;
            String[] grandchildren = context.getAssets().list(childAsset);
            if (grandchildren != null && grandchildren.length > 0) {
                if (!childDestination.isDirectory() && !childDestination.mkdirs()) {
                    throw new IOException("Cannot create Rime asset directory");
                }
                copyAssets(context, childAsset, childDestination);
            } else {
                File parent = childDestination.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create Rime asset directory");
                }
                // Each file is written to a .tmp sibling and moved into place, so the destination
                // name never holds a half-written file.
                File partial = new File(parent, childDestination.getName() + ".tmp");
                try {
                    try (InputStream input = context.getAssets().open(assetPath + "/" + child)) {
                        Files.copy(input, partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.move(
                            partial.toPath(),
                            childDestination.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException exception) {
                    // On failure the partial file is removed; a cleanup failure is attached as
                    // suppressed so the original error is still the one thrown.
                    try {
                        Files.deleteIfExists(partial.toPath());
                    } catch (IOException cleanupException) {
                        exception.addSuppressed(cleanupException);
                    }
                    throw exception;
                }
            }
        }
    }

    boolean ready() {
        return ready;
    }

    /**
     * Reports "session=0" when there is no live session, and a fixed marker when the native method
     * is unavailable.
     */
    synchronized String runtimeStatus() {
        try {
            return ready && session != null ? session.runtimeStatus() : "session=0";
        } catch (LinkageError throwable) {
            return "status_unavailable";
        }
    }

    synchronized void setHostContext(String text) {
        if (!ready || closed || session == null) return;
        try {
            // With learning off, the host text is replaced by an empty context.
            session.setHostContext(learning ? ContextualRanker.tail(text) : "");
        } catch (LinkageError ignored) {
            // Optional native capability.
        }
    }

    /**
     * Returns null when not ready, when texts is empty, or when the native scorer is unavailable;
     * callers must handle null.
     */
    synchronized double[] scoreTexts(String before, String[] texts) {
        if (!ready || closed || session == null || texts.length == 0) return null;
        try {
            return session.scoreTexts(ContextualRanker.tail(before), texts);
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns null for null or empty context as well as when no session or native method is
     * available.
     */
    synchronized String[] nextCharacters(String before, int limit) {
        if (!ready || closed || session == null || before == null || before.isEmpty()) return null;
        try {
            return session.nextCharacters(ContextualRanker.tail(before), limit);
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * Runs once; it seeds desiredInput with whatever composing already holds so the first deferred
     * edit starts from the visible text.
     */
    void enableDeferredInput() {
        if (deferredInput) return;
        desiredInput = composing.toString();
        deferredInput = true;
    }

    /**
     * Full pinyin, nine-key and every double-pinyin mode take deferred edits; others, such as
     * zhuyin, always go straight to the session.
     */
    static boolean isDeferredMode(String candidate) {
        return "pinyin".equals(candidate) || "nine".equals(candidate)
                || (candidate != null && candidate.startsWith("double_"));
    }

    boolean deferredPinyin() {
        return deferredInput && isDeferredMode(mode);
    }

    boolean nineMode() {
        return "nine".equals(mode);
    }

    /**
     * Takes over the composing text as the desired input only when the displayed session state is
     * empty and every character is valid for the mode; true means the next synchronizeInput() will
     * push it.
     */
    boolean adoptDeferredInput() {
        if (!ready || !deferredPinyin()) return false;
        synchronized (lifecycleLock) {
            RimeSession.State displayed = uiState != null ? uiState : state;
            if (closed || displayed == null || !displayed.input.isEmpty()) return false;
            String spelling = composing.toString();
            if (spelling.isEmpty() || !validDeferredChars(mode, spelling)) return false;
            desiredInput = spelling;
            return true;
        }
    }

    void configure(String mode, boolean learning) {
        // Double-pinyin names are normalised first, so an alias of the current scheme is treated
        // as no change.
        if (mode.startsWith("double_")) {
            mode = "double_"
                    + DoublePinyinSchemes.normalize(mode.substring("double_".length()));
        }
        if (closed || (mode.equals(this.mode) && learning == this.learning)) return;
        // Before initialisation the values are only stored and initialize() builds the session
        // from them.
        if (!ready) {
            this.mode = mode;
            this.learning = learning;
            return;
        }
        synchronized (this) {
            configureLocked(mode, learning, false);
        }
    }

    /**
     * Caller holds the engine monitor. The replacement session is built outside lifecycleLock and
     * swapped in under it, and the old session is closed after the lock is released.
     */
    private void configureLocked(String mode, boolean learning, boolean preserveInput) {
        if (closed) return;
        if (mode.startsWith("double_")) {
            mode = "double_"
                    + DoublePinyinSchemes.normalize(mode.substring("double_".length()));
        }
        if (!ready) {
            this.mode = mode;
            this.learning = learning;
            return;
        }
        String desired = "glass_" + mode + (learning ? "" : "_private");
        // A mode string that yields the current schema needs no new session.
        if (desired.equals(schema)) {
            this.mode = mode;
            this.learning = learning;
            return;
        }
        RimeSession created = new RimeSession(desired);
        // The trail describes typing in the previous session, so it is reset before the new one
        // starts.
        touchTrail.clear();
        if (desired.startsWith("glass_pinyin")) created.setTouchTrail(touchTrail);
        applyAssistOptions(created, correctionEnabled, fuzzyMask);
        RimeSession.State createdState = initialState(created);
        final RimeSession oldSession;
        synchronized (lifecycleLock) {
            if (closed) {
                // Closed while the session was being built, so the new session is the one closed
                // below.
                oldSession = created;
            } else {
                oldSession = session;
                session = created;
                schema = desired;
                this.mode = mode;
                this.learning = learning;
                // The initialisation path keeps composing and pending commits as they are; a
                // runtime switch drops pending commits and lets accept() copy the new session's
                // input into composing.
                if (preserveInput) {
                    state = createdState;
                    uiState = createdState;
                    expandedState = null;
                    replaceCancelledInput = false;
                } else {
                    pendingCommit = "";
                    accept(createdState);
                }
            }
        }
        oldSession.close();
    }

    /**
     * Returns the first state or, on any failure, closes the session and rethrows with a close
     * failure attached as suppressed, unless it is the same throwable.
     */
    private static RimeSession.State initialState(RimeSession target) {
        try {
            return target.state();
        } catch (RuntimeException | Error throwable) {
            try {
                target.close();
            } catch (RuntimeException | Error closeFailure) {
                if (closeFailure != throwable) {
                    throwable.addSuppressed(closeFailure);
                }
            }
            throw throwable;
        }
    }

    /**
     * True for the empty string, since no character fails the check.
     */
    private static boolean plainLetters(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < 'a' || value.charAt(index) > 'z') return false;
        }
        return true;
    }

    /**
     * Nine-key accepts digits 2 to 9 and lowercase letters, double pinyin accepts lowercase
     * letters and ';', all other modes only lowercase letters. For example "94a" passes for
     * nine-key but "9;" does not.
     */
    private static boolean validDeferredChars(String mode, String value) {
        if ("nine".equals(mode)) {
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if ((character < '2' || character > '9')
                        && (character < 'a' || character > 'z')) {
                    return false;
                }
            }
            return true;
        }
        if (mode != null && mode.startsWith("double_")) {
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                if ((character < 'a' || character > 'z') && character != ';') return false;
            }
            return true;
        }
        return plainLetters(value);
    }

    /**
     * Applies an edit to composing and desiredInput without touching the session. It returns
     * false, sending the caller down the session path, when the displayed state is partly
     * converted, when a backspace would leave the text empty, or when characters are invalid for
     * the mode.
     */
    private boolean deferEdit(String text, boolean backspace) {
        if (!deferredPinyin()) return false;
        synchronized (lifecycleLock) {
            RimeSession.State displayed = uiState != null ? uiState : state;
            if (!ready || closed || displayed == null
                    || !displayed.input.equals(displayed.pendingInput)) return false;
            String current = composing.toString();
            // A nine-key spelling whose locked prefix ends in an apostrophe fails
            // validDeferredChars as a whole, so for appends only its suffix is checked here.
            boolean structuredEdit = !backspace
                    && "nine".equals(mode)
                    && nineSpellingWithSuffix(current);
            // Deleting the last character goes through the session so its input is cleared too.
            if (backspace && current.length() <= 1) return false;
            if (!validDeferredChars(mode, text)) return false;
            if (!structuredEdit && !validDeferredChars(mode, current)) return false;
            if (backspace) {
                if (composing.length() > 0) composing.deleteCharAt(composing.length() - 1);
            } else {
                composing.append(text);
            }
            desiredInput = composing.toString();
            // Tells the native side the input moved on, so a decode in progress for older input
            // can stop.
            RimeNative.signalInputChange();
            return true;
        }
    }

    private static boolean nineSpellingWithSuffix(String spelling) {
        // True only when the prefix reported by lockedPrefixEnd is non-empty, ends with an
        // apostrophe and is followed by valid nine-key characters.
        int completeEnd = RimeSession.State.lockedPrefixEnd(spelling);
        return completeEnd > 0
                && spelling.charAt(completeEnd - 1) == '\''
                && validDeferredChars("nine", spelling.substring(completeEnd));
    }

    /**
     * Caller holds the engine monitor. Brings the session up to desiredInput with the cheapest
     * step: one appended character is sent as one key, one removed character as the key code
     * delete() sends, anything else replaces the input. With "64" in the session, "646" sends '6',
     * "6" sends the removal key and "94" calls setInput.
     */
    private void synchronizeInput() {
        if (!deferredPinyin() || state == null) return;
        String desired = desiredInput;
        if (!replaceCancelledInput && state.input.equals(desired)) return;
        String previous = state.input;
        long startedAt = DiagnosticLog.start();
        try {
            RimeSession.State next;
            if (replaceCancelledInput) {
                // A cancelled background decode left the session stale; replace its input outright.
                next = session.replaceInput(desired);
            } else if (desired.length() == previous.length() + 1 && desired.startsWith(previous)) {
                next = session.processKey(desired.charAt(desired.length() - 1), 0);
            } else if (previous.length() == desired.length() + 1 && previous.startsWith(desired)) {
                next = session.processKey(0xFF08, 0);
            } else {
                next = session.setInput(desired);
            }
            // Unlike accept(), composing is left alone because it already shows the desired input;
            // uiState is published later by readCandidatePage.
            state = next;
            expandedState = null;
            replaceCancelledInput = false;
            synchronized (lifecycleLock) {
                pendingCommit += next.commit;
            }
        } finally {
            DiagnosticLog.finish("rime_decode", startedAt);
        }
    }

    /**
     * In deferred mode a state is current only when its input equals desiredInput; otherwise it is
     * stale and must not be shown.
     */
    private boolean requestedState(RimeSession.State displayed) {
        return !deferredPinyin() || displayed.input.equals(desiredInput);
    }

    /**
     * For single full-pinyin letters the touch trail records the key, its raw form and the
     * composing text before the key.
     */
    void append(String text, String raw) {
        if (mode.equals("pinyin") && text.length() == 1) {
            char letter = Character.toLowerCase(text.charAt(0));
            if (letter >= 'a' && letter <= 'z') {
                final String before;
                synchronized (lifecycleLock) {
                    before = composing.toString();
                }
                touchTrail.typed(before, letter, raw);
            }
        }
        append(text);
    }

    /**
     * Signalled before taking the engine monitor, so a background decode that holds it can give up
     * instead of making this edit wait.
     */
    private void signalInterruptIfDeferred() {
        if (ready && deferredPinyin()) {
            try {
                RimeNative.signalInputChange();
            } catch (LinkageError ignored) {
                // Optional native capability.
            }
        }
    }

    void append(String value) {
        String normalized = PinyinTones.normalize(value);
        // A deferred edit ends here; the session catches up on its next synchronizeInput().
        if (deferEdit(normalized, false)) return;
        if (!ready) return;
        signalInterruptIfDeferred();
        long lockRequestedAt = DiagnosticLog.start();
        synchronized (this) {
            DiagnosticLog.finish("rime_input_lock_wait", lockRequestedAt);
            if (!ready) return;
            // Pending deferred edits must reach the session before new keys, or the keys would
            // land after stale input.
            synchronizeInput();
            long startedAt = DiagnosticLog.start();
            try {
                appendInternal(value);
            } finally {
                DiagnosticLog.finish("rime_append", startedAt);
            }
        }
    }

    private void appendInternal(String value) {
        // Zhuyin symbols are mapped by their position in the first string to the key character at
        // the same position in the second; a value not found there is ignored.
        if (mode.equals("zhuyin")) {
            int index = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦˉˊˇˋ˙".indexOf(value);
            if (index >= 0) {
                accept(session.processKey("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/- 6347".charAt(index), 0));
            }
        } else {
            String processed = PinyinTones.normalize(value);
            // Each key is accepted in turn, so text committed by any key is queued.
            for (int index = 0; index < processed.length(); index++) {
                accept(session.processKey(processed.charAt(index), 0));
            }
        }
    }

    /**
     * Mirrors append(): trail update, deferred fast path, then a key sent to the session under the
     * monitor after syncing.
     */
    void delete() {
        if (mode.equals("pinyin")) {
            final String before;
            synchronized (lifecycleLock) {
                before = composing.toString();
            }
            touchTrail.deleted(before);
        }
        if (deferEdit("", true)) return;
        if (!ready) return;
        signalInterruptIfDeferred();
        long lockRequestedAt = DiagnosticLog.start();
        synchronized (this) {
            DiagnosticLog.finish("rime_input_lock_wait", lockRequestedAt);
            if (!ready) return;
            synchronizeInput();
            accept(session.processKey(0xFF08, 0));
        }
    }

    /**
     * The local buffers and desired input are emptied even when not ready; the native clear is
     * skipped when the session input is already empty, unless a cancelled decode may have left
     * stale input behind.
     */
    void clear() {
        signalInterruptIfDeferred();
        synchronized (this) {
            touchTrail.clear();
            synchronized (lifecycleLock) {
                pendingCommit = "";
                desiredInput = "";
                composing.setLength(0);
            }
            boolean cancelledStaleInput = replaceCancelledInput;
            replaceCancelledInput = false;
            if (!ready || state == null) return;
            if (state.input.isEmpty() && !cancelledStaleInput) return;
            long startedAt = DiagnosticLog.start();
            accept(session.clear());
            DiagnosticLog.finish("rime_clear", startedAt);
        }
    }

    /**
     * Uses the native answer when available; otherwise it takes the leading Han characters of the
     * displayed preedit, allowing separators after the first one and trimming trailing separators.
     * Preedit "你好 ni" gives "你好". A state whose input is all still pending yields "".
     */
    synchronized String confirmedText() {
        if (ready && session != null) {
            try {
                return session.confirmedText();
            } catch (LinkageError ignored) {
            }
        }
        RimeSession.State displayed = uiState != null ? uiState : state;
        if (displayed == null || displayed.input.equals(displayed.pendingInput)) return "";
        StringBuilder confirmed = new StringBuilder();
        for (int index = 0; index < displayed.preedit.length();) {
            int code = displayed.preedit.codePointAt(index);
            if (Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN) {
                confirmed.appendCodePoint(code);
            } else if (confirmed.length() > 0 && (Character.isWhitespace(code) || code == '\''
                    || Character.getType(code) == Character.OTHER_PUNCTUATION)) {
                confirmed.appendCodePoint(code);
            } else {
                break;
            }
            index += Character.charCount(code);
        }
        int end = confirmed.length();
        while (end > 0) {
            char code = confirmed.charAt(end - 1);
            if (Character.isWhitespace(code) || code == '\'') end--;
            else break;
        }
        return confirmed.substring(0, end);
    }

    String rawLetters() {
        return rawLetters(NinePreedit.EMPTY);
    }

    /**
     * While the displayed deferred state is stale, letters come from desiredInput; nine-key
     * formats it with the leading slice and removes spaces.
     */
    String rawLetters(NinePreedit leadingSlice) {
        RimeSession.State displayed = uiState != null ? uiState : state;
        if (deferredPinyin() && (displayed == null || !requestedState(displayed))) {
            return nineMode()
                    ? leadingSlice.format(desiredInput, "").replace(" ", "")
                    : desiredInput;
        }
        return displayed == null ? composing.toString() : displayed.rawLetters(nineMode(), leadingSlice);
    }

    String pendingLetters() {
        RimeSession.State displayed = uiState != null ? uiState : state;
        return displayed == null ? composing.toString() : displayed.pendingInput;
    }

    String preedit() {
        return preedit(null);
    }

    String preedit(PinyinEngine.Candidate selected) {
        return preedit(selected, NinePreedit.EMPTY);
    }

    /**
     * For a stale deferred state, non-nine modes show the raw desired input, and nine-key borrows
     * the first candidate's reading as a hint only when the desired input extends the displayed
     * input.
     */
    String preedit(PinyinEngine.Candidate selected, NinePreedit leadingSlice) {
        RimeSession.State displayed = uiState != null ? uiState : state;
        String desired = desiredInput;
        if (deferredPinyin() && (displayed == null || !requestedState(displayed))) {
            if (!nineMode()) return desired;
            String comment = displayed != null
                    && desired.startsWith(displayed.input)
                    && !displayed.candidates.isEmpty()
                    ? displayed.candidates.get(0).comment
                    : "";
            return leadingSlice.format(desired, comment);
        }
        if (displayed == null) return "";
        String confirmed = null;
        // A selected candidate supplies the confirmed spelling only when it is uncorrected and
        // either comes from this engine at the displayed revision or is a non-native candidate
        // that consumed the whole input.
        if (selected != null && !selected.corrected) {
            if (selected.nativeOwner == this && selected.nativeRevision == displayed.revision) {
                confirmed = selected.nativeSpelling;
            } else if (selected.nativeOwner == null
                    && selected.consumed == displayed.input.length()) {
                confirmed = selected.pinyin;
            }
        }
        return displayed.displayPreedit(nineMode(), confirmed, leadingSlice);
    }

    /**
     * Reads a candidate page under the engine monitor and parses it outside the monitor, so edits
     * can proceed while parsing; an interrupt, a session swap or a revision change returns an
     * empty list.
     */
    List<PinyinEngine.Candidate> candidates(boolean dictionaryOnly) {
        if (Thread.currentThread().isInterrupted() || !ready) {
            return Collections.emptyList();
        }
        RimeSession.State base;
        int limit;
        final String activeMode;
        final RimeSession activeSession;
        synchronized (this) {
            if (!ready || closed || state == null
                    || Thread.currentThread().isInterrupted()) {
                return Collections.emptyList();
            }
            // Only full pinyin with dictionaryOnly false asks for the schema's own limit; every
            // other read asks for 128.
            base = readCandidatePage(!dictionaryOnly && mode.equals("pinyin")
                    ? RimeSession.candidateLimit(schema)
                    : 128);
            if (base == null) return Collections.emptyList();
            limit = expandedLimit;
            activeMode = mode;
            activeSession = session;
        }
        if (!requestedState(base)) return Collections.emptyList();
        List<PinyinEngine.Candidate> parsed = candidates(base, activeMode);
        // Widen the page while too few candidates survive filtering.
        while (!dictionaryOnly
                && parsed.size() < 8
                && base.candidates.size() >= limit
                && limit < 128) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            synchronized (this) {
                if (!ready || closed || state == null || session != activeSession
                        || state.revision != base.revision || Thread.currentThread().isInterrupted()) {
                    return Collections.emptyList();
                }
                base = readCandidatePage(Math.min(128, limit * 2));
                if (base == null) return Collections.emptyList();
                // The cached page may have been read with a larger limit than asked for, so the
                // real page size is taken from expandedLimit.
                limit = expandedLimit;
            }
            parsed = candidates(base, activeMode);
        }
        // Drops the result if the engine closed, the session or mode changed, or the desired input
        // moved on while parsing.
        boolean current = !closed && session == activeSession && mode.equals(activeMode)
                && requestedState(base);
        return current ? parsed : Collections.emptyList();
    }

    /**
     * Caller holds the engine monitor. A deferred read of fully pending input, or one after a
     * cancellation, runs as a background decode; if the native side reports it cancelled, the page
     * is discarded, the next sync replaces the input and uiState keeps its old value.
     */
    private RimeSession.State readCandidatePage(int candidateLimit) {
        boolean background = deferredPinyin()
                && (replaceCancelledInput || state.input.equals(state.pendingInput));
        long startedAt = DiagnosticLog.start();
        if (background) RimeNative.beginBackgroundDecode();
        boolean cancelled = false;
        RimeSession.State result = null;
        try {
            synchronizeInput();
            if (!Thread.currentThread().isInterrupted() && requestedState(state)) {
                result = candidateState(candidateLimit);
            }
        } finally {
            if (background && RimeNative.endBackgroundDecode()) {
                cancelled = true;
                replaceCancelledInput = true;
                expandedState = null;
                DiagnosticLog.finish("rime_obsolete_decode", startedAt);
            } else {
                uiState = state;
            }
        }
        return cancelled ? null : result;
    }

    private RimeSession.State candidateState(int limit) {
        // The cached page is reused only at the same revision and when it was read with at least
        // the requested limit.
        RimeSession.State cached = expandedState;
        if (cached == null || cached.revision != state.revision || expandedLimit < limit) {
            long startedAt = DiagnosticLog.start();
            try {
                expandedState = session.state(limit);
            } finally {
                DiagnosticLog.finish("rime_candidate_read", startedAt);
            }
            expandedLimit = limit;
        }
        return expandedState;
    }

    /**
     * Returns the input itself when it is already all lowercase letters; otherwise it keeps only a
     * to z, so "ni3 hao" becomes "nihao".
     */
    private static String stripNonLowerLetters(String value) {
        if (value == null || value.isEmpty()) return "";
        int length = value.length();
        int index = 0;
        while (index < length) {
            char ch = value.charAt(index);
            if (ch < 'a' || ch > 'z') break;
            index++;
        }
        if (index == length) return value;
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch >= 'a' && ch <= 'z') out.append(ch);
        }
        return out.toString();
    }

    /**
     * Takes the trailing run of lowercase letters, apostrophes and spaces from the preedit,
     * requires it to canonicalise to the pending spelling, and splits it on apostrophes and
     * whitespace into canonical segments. It returns null on a mismatch or when no segment
     * remains.
     */
    private static List<String> extractPendingPreeditSegments(String preedit, String canonicalPending) {
        if (preedit == null || preedit.isEmpty()) return null;
        int end = preedit.length();
        while (end > 0) {
            char ch = preedit.charAt(end - 1);
            if (ch >= 'a' && ch <= 'z' || ch == '\'' || ch == ' ') {
                end--;
            } else {
                break;
            }
        }
        String tail = preedit.substring(end).trim();
        if (!PinyinSpelling.canonical(stripNonLowerLetters(tail)).equals(canonicalPending)) {
            return null;
        }
        List<String> out = new ArrayList<>(4);
        int len = tail.length();
        int index = 0;
        while (index < len) {
            while (index < len && (tail.charAt(index) == '\''
                    || Character.isWhitespace(tail.charAt(index)))) {
                index++;
            }
            int start = index;
            while (index < len && tail.charAt(index) != '\''
                    && !Character.isWhitespace(tail.charAt(index))) {
                index++;
            }
            if (index > start) {
                String segment = PinyinSpelling.canonical(stripNonLowerLetters(tail.substring(start, index)));
                if (!segment.isEmpty()) out.add(segment);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * True when the candidate spelling stops exactly one letter short of a segment end, and that
     * segment has at least three letters ending in o, a or e. With segments ["xiao"], the
     * candidate "xia" consumes 3 of 4 and leaves 'o', so it is true; with ["ni", "hao"] the
     * candidate "ni" ends on a boundary and is false.
     */
    private static boolean splitsTrailingVowel(List<String> segments, String canonicalPending, String canonicalCandidate) {
        if (segments == null || canonicalCandidate.isEmpty()) return false;
        if (canonicalCandidate.length() >= canonicalPending.length()) return false;
        if (!canonicalPending.startsWith(canonicalCandidate)) return false;
        int consumed = 0;
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            String segment = segments.get(i);
            consumed += segment.length();
            if (canonicalCandidate.length() == consumed) return false;
            if (canonicalCandidate.length() < consumed) {
                if (consumed - canonicalCandidate.length() != 1) return false;
                if (segment.length() < 3) return false;
                char leftover = segment.charAt(segment.length() - 1);
                return leftover == 'o' || leftover == 'a' || leftover == 'e';
            }
        }
        return false;
    }

    /**
     * Same test, but it derives the segments from the preedit itself.
     */
    static boolean splitsTrailingVowel(String preedit, String canonicalPending, String canonicalCandidate) {
        if (preedit == null || preedit.isEmpty()) return false;
        if (canonicalCandidate.isEmpty()) return false;
        if (canonicalCandidate.length() >= canonicalPending.length()) return false;
        if (!canonicalPending.startsWith(canonicalCandidate)) return false;
        List<String> segments = extractPendingPreeditSegments(preedit, canonicalPending);
        return splitsTrailingVowel(segments, canonicalPending, canonicalCandidate);
    }

    /**
     * Converts native candidates for the given mode. In full pinyin it drops uncorrected
     * candidates that would mis-split the pending spelling, marks exact matches as consuming the
     * whole input, and copies native index, revision and ranking flags for later selection.
     */
    List<PinyinEngine.Candidate> candidates(RimeSession.State homeState, String activeMode) {
        List<RimeSession.Candidate> accepted = homeState.candidates;
        List<PinyinEngine.Candidate> out = new ArrayList<>(accepted.size());
        boolean pinyin = activeMode.equals("pinyin");
        boolean nine = activeMode.equals("nine");
        boolean syllableSource = activeMode.startsWith("double_") || activeMode.equals("zhuyin");
        String source = homeState.input.replace("'", "");
        String residual = homeState.pendingInput.replace("'", "");
        if (pinyin) residual = PinyinSpelling.canonical(residual);
        String sourceKey = pinyin ? PinyinSpelling.canonical(source) : source;
        // The split guard runs only for full pinyin with a non-empty pending spelling made of
        // plain letters.
        boolean guardSplit = pinyin && !residual.isEmpty() && plainLetters(residual);
        List<String> splitSegments = guardSplit ? extractPendingPreeditSegments(homeState.preedit, residual) : null;
        int fuzzy = this.fuzzyMask;
        boolean fullConsumption = homeState.input.equals(homeState.pendingInput);
        for (RimeSession.Candidate candidate : accepted) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            if (!PinyinEngine.validText(candidate.text)) continue;
            String comment = stripNonLowerLetters(candidate.comment);
            String commentKey = pinyin ? PinyinSpelling.canonical(comment) : comment;
            // Ranking flags: 1 known ranking, 2 user selected, 4 exact syllable, 8 corrected.
            boolean corrected = (candidate.rankingFlags & 8) != 0;
            // Drops an uncorrected single Han character whose reading is neither a prefix of the
            // pending spelling nor extended by it and has no fuzzy match, and drops any
            // uncorrected candidate that would strand a trailing vowel.
            if (guardSplit && !comment.isEmpty()
                    && ((!corrected
                            && candidate.text.codePointCount(0, candidate.text.length()) == 1
                            && Character.UnicodeScript.of(candidate.text.codePointAt(0)) == Character.UnicodeScript.HAN
                            && !commentKey.startsWith(residual)
                            && !residual.startsWith(commentKey)
                            && (fuzzy == 0
                                    || !InputAssistSettings.matchesFuzzySingle(
                                            residual,
                                            commentKey,
                                            fuzzy)))
                            || (!corrected && splitsTrailingVowel(splitSegments, residual, commentKey))))
                continue;
            // For double pinyin and zhuyin, exactness comes from the native syllable flag or a
            // reading equal to the whole input.
            boolean syllableExact = syllableSource && ((candidate.rankingFlags & 4) != 0
                    || (!comment.isEmpty() && comment.equals(source)));
            boolean fullExact = false;
            boolean fuzzyFull = false;
            if (!syllableSource) {
                if (!pinyin) {
                    // Nine-key counts as exact only when nothing is partly converted and the
                    // reading matches the key sequence.
                    fullExact = nine ? (fullConsumption
                            && RimeSession.State.matchesNineSpelling(homeState.input, candidate.comment))
                            : (!comment.isEmpty() && comment.equals(source));
                } else {
                    fullExact = !comment.isEmpty() && commentKey.equals(sourceKey);
                    fuzzyFull = !fullExact && !comment.isEmpty() && fuzzy != 0
                            && InputAssistSettings.matchesFuzzyFull(
                                    sourceKey, candidate.comment, fuzzy);
                }
            }
            boolean exact = fullExact || syllableExact || fuzzyFull;
            PinyinEngine.Candidate converted = new PinyinEngine.Candidate(
                    comment, candidate.text, 1, exact ? homeState.input.length() : 0);
            if (corrected) converted = converted.correctedFor(homeState.pendingInput.length());
            converted.nativeIndex = candidate.index;
            converted.nativeRevision = homeState.revision;
            converted.nativeOwner = this;
            if (nine) converted.nativeSpelling = candidate.comment;
            converted.nativeRankingKnown =
                    (candidate.rankingFlags & 1) != 0;
            // Both the known-ranking and exact-syllable bits must be set, and the input fully
            // pending, for the ranking to be marked safe.
            converted.nativeRankingSafe = (candidate.rankingFlags & 5) == 5
                    && fullConsumption;
            converted.userSelected = (candidate.rankingFlags & 2) != 0;
            out.add(converted);
        }
        // For nine-key inputs of six or more keys, when the top candidate is an inexact,
        // uncorrected, non-user choice with no matching reading, the first uncorrected full-input
        // candidate is moved to the front, or else the first one with a matching reading.
        if (nine && fullConsumption && source.length() >= 6 && !out.isEmpty()) {
            PinyinEngine.Candidate first = out.get(0);
            if (!first.corrected && !first.userSelected && first.consumed == 0
                    && first.nativeSpelling != null
                    && !first.nativeSpelling.isEmpty()
                    && NinePreedit.EMPTY.matchingReading(
                            homeState.input, first.nativeSpelling, true).isEmpty()) {
                int promoted = -1;
                for (int index = 1; index < out.size(); index++) {
                    PinyinEngine.Candidate candidate = out.get(index);
                    if (candidate.corrected) continue;
                    if (candidate.consumed == homeState.input.length()) {
                        promoted = index;
                        break;
                    }
                    if (promoted < 0 && !NinePreedit.EMPTY.matchingReading(
                            homeState.input, candidate.nativeSpelling, true).isEmpty()) {
                        promoted = index;
                    }
                }
                if (promoted >= 0) {
                    out.add(0, out.remove(promoted));
                }
            }
        }
        return out;
    }

    /**
     * Rejects candidates from another engine; the revision goes to the native select call with the
     * index.
     */
    void select(PinyinEngine.Candidate candidate) {
        signalInterruptIfDeferred();
        synchronized (this) {
            if (!ready || candidate.nativeOwner != this) {
                throw new IllegalStateException("Invalid Rime candidate owner");
            }
            synchronizeInput();
            accept(session.select(candidate.nativeRevision, candidate.nativeIndex));
        }
    }

    void commit() {
        signalInterruptIfDeferred();
        synchronized (this) {
            if (ready) {
                synchronizeInput();
                accept(session.commit());
            }
        }
    }

    /**
     * Restored text is prepended so it stays ahead of anything committed since it was taken.
     */
    void restoreCommit(String value) {
        synchronized (lifecycleLock) {
            pendingCommit = value + pendingCommit;
        }
    }

    /**
     * Returns and empties the queue in one step under lifecycleLock, so no commit is lost or
     * returned twice.
     */
    String takeCommit() {
        synchronized (lifecycleLock) {
            String result = pendingCommit;
            pendingCommit = "";
            return result;
        }
    }

    /**
     * Has effect only in full pinyin mode; it replaces the whole session input.
     */
    synchronized void setSpelling(String value) {
        if (!ready || !mode.equals("pinyin")) return;
        synchronizeInput();
        accept(session.setInput(value));
    }

    /**
     * Deferred nine-key syllable edits are allowed only when the displayed state has no partly
     * converted input.
     */
    private boolean canDeferNineSyllable(RimeSession.State displayed) {
        return ready
                && deferredPinyin()
                && "nine".equals(mode)
                && displayed != null
                && displayed.input.equals(displayed.pendingInput);
    }

    /**
     * Caller holds lifecycleLock; composing and desiredInput are replaced together and the native
     * side is signalled.
     */
    private void deferNineSyllable(String updated) {
        composing.setLength(0);
        composing.append(updated);
        desiredInput = updated;
        RimeNative.signalInputChange();
    }

    /**
     * Replaces the leading keys after any locked prefix with a chosen syllable and an apostrophe,
     * returning a snapshot for undo or null when nothing changed. For example, if
     * matchesNineSpelling accepts "64" as "ni" in "6446" with no locked prefix, the desired input
     * becomes "ni'46" and the snapshot is ("64", "ni'").
     */
    NineSyllable selectSyllable(String syllable) {
        if (!ready
                || !"nine".equals(mode)
                || syllable.isEmpty()
                || !plainLetters(syllable)) return null;
        synchronized (lifecycleLock) {
            RimeSession.State displayed = uiState != null ? uiState : state;
            if (canDeferNineSyllable(displayed)) {
                String current = desiredInput;
                int completeEnd = RimeSession.State.lockedPrefixEnd(current);
                // A suffix that is not plain nine-key characters goes through the session path
                // below instead.
                if (!validDeferredChars("nine", current.substring(completeEnd))) {
                    // Fall through to the synchronized session path.
                } else {
                    int end = completeEnd + syllable.length();
                    if (end > current.length()
                            || !RimeSession.State.matchesNineSpelling(
                                    current.substring(completeEnd, end), syllable)) {
                        return null;
                    }
                    NineSyllable snapshot = new NineSyllable(
                            current.substring(0, end),
                            current.substring(0, completeEnd) + syllable + "'");
                    deferNineSyllable(snapshot.afterPrefix + current.substring(end));
                    return snapshot;
                }
            }
        }
        synchronized (this) {
            if (!ready || !"nine".equals(mode)) return null;
            synchronizeInput();
            String before = state.input;
            accept(session.selectSyllable(syllable));
            // The session path yields a snapshot only when the session input actually changed.
            return before.equals(state.input)
                    ? null
                    : new NineSyllable(before, state.input);
        }
    }

    /**
     * Swaps the snapshot's afterPrefix back to its beforePrefix, so "ni'46" returns to "6446"; it
     * fails when the input no longer starts with afterPrefix, and on the session path also when
     * the session does not take the restored input exactly.
     */
    boolean undoSyllable(NineSyllable snapshot) {
        synchronized (lifecycleLock) {
            RimeSession.State displayed = uiState != null ? uiState : state;
            if (canDeferNineSyllable(displayed)) {
                if (!desiredInput.startsWith(snapshot.afterPrefix)) return false;
                deferNineSyllable(snapshot.beforePrefix
                        + desiredInput.substring(snapshot.afterPrefix.length()));
                return true;
            }
        }
        synchronized (this) {
            if (!ready || !"nine".equals(mode)) return false;
            synchronizeInput();
            if (!state.input.startsWith(snapshot.afterPrefix)) return false;
            String restored = snapshot.beforePrefix
                    + state.input.substring(snapshot.afterPrefix.length());
            accept(session.setInput(restored));
            return state.input.equals(restored);
        }
    }

    /**
     * In the deferred case the keys come from desiredInput, which may be ahead of the displayed
     * state.
     */
    String pendingNineKeys() {
        RimeSession.State displayed = uiState != null ? uiState : state;
        if (canDeferNineSyllable(displayed)) {
            return RimeSession.State.pendingNineKeys(desiredInput);
        }
        return displayed == null ? "" : displayed.pendingNineKeys();
    }

    /**
     * Caller holds the engine monitor. Publishes a new session state: drops the page cache and the
     * cancelled flag, then under lifecycleLock queues its commit and copies its input into
     * composing and desiredInput.
     */
    private void accept(RimeSession.State result) {
        state = result;
        uiState = result;
        expandedState = null;
        replaceCancelledInput = false;
        synchronized (lifecycleLock) {
            pendingCommit += result.commit;
            composing.setLength(0);
            composing.append(result.input);
            desiredInput = result.input;
        }
    }

    /**
     * Synchronized so it waits for any session call in progress; fields are cleared under
     * lifecycleLock, and the session is closed outside it. A second call finds no session and
     * closes nothing.
     */
    @Override
    public synchronized void close() {
        final RimeSession old;
        synchronized (lifecycleLock) {
            closed = true;
            ready = false;
            old = session;
            session = null;
            state = null;
            uiState = null;
            schema = "";
            pendingCommit = "";
        }
        if (old != null) {
            old.close();
        }
    }

    /**
     * Prefix of the input before and after a syllable selection, used by undoSyllable to swap one
     * back for the other.
     */
    static final class NineSyllable {
        final String beforePrefix;
        final String afterPrefix;

        NineSyllable(String beforePrefix, String afterPrefix) {
            this.beforePrefix = beforePrefix;
            this.afterPrefix = afterPrefix;
        }
    }
}
