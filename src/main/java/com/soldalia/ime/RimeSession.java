/*
 * Wraps one native Rime session handle and turns each native call into immutable State snapshots
 * parsed from a flat string array. Every mutating call (key, input, select, syllable, commit,
 * clear) bumps a revision counter and rereads state, so a caller holding an older State cannot
 * select from a list that has since changed. Before feeding letters, the session sends the
 * predicted next input, encoded by an optional TouchTrail, so native code sees touch points for
 * the keys being typed. All public methods synchronize on the session and throw once close has
 * zeroed the handle.
 */
package com.soldalia.ime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class RimeSession implements AutoCloseable
{
    /**
     * Default candidate limit for schemas not listed in candidateLimit.
     */
    static final int PAGE = 64;

    private final int candidateLimit;
    /**
     * Native handle; zero means closed or never created, and requireOpen relies on that.
     */
    private long handle;
    /**
     * Stamped into each State; select compares against it to reject stale candidate indexes.
     */
    private long revision;
    /**
     * Input field of the last State read by read(), used by processKey to predict the next input.
     */
    private String lastInput = "";
    private TouchTrail touchTrail;
    /**
     * Set after the first LinkageError from setTouchPoints; touch forwarding then stays off for
     * the life of the session.
     */
    private boolean touchUnsupported;
    /**
     * Last encoding successfully sent, so an unchanged trail is not resent.
     */
    private String lastTouches = "";

    RimeSession(String schema)
    {
        candidateLimit = candidateLimit(schema);
        handle = RimeNative.createSession(schema);
        if (handle == 0) throw new IllegalStateException("Rime schema unavailable: " + schema);
    }

    synchronized void setTouchTrail(TouchTrail trail)
    {
        touchTrail = trail;
    }

    /**
     * The two glass_pinyin schemas get 16, every other schema gets PAGE (64).
     */
    static int candidateLimit(String schema)
    {
        return schema.equals("glass_pinyin")
                || schema.equals("glass_pinyin_private") ? 16 : PAGE;
    }

    synchronized void setHostContext(String text)
    {
        requireOpen();
        RimeNative.setHostContext(handle, text);
    }

    synchronized double[] scoreTexts(String prefix, String[] texts)
    {
        requireOpen();
        return RimeNative.scoreTexts(handle, prefix, texts);
    }

    synchronized String[] nextCharacters(String prefix, int limit)
    {
        requireOpen();
        return RimeNative.nextCharacters(handle, prefix, limit);
    }

    /**
     * A null input sends an empty encoding, which still goes out when the last one sent was not
     * empty. lastTouches is updated only after the native call returns, so a failed send is
     * retried on the next key unless it was a LinkageError.
     */
    private void sendTouches(String input)
    {
        TouchTrail trail = touchTrail;
        if (trail == null || touchUnsupported) return;
        String encoded = input == null ? "" : trail.encode(input);
        if (encoded.equals(lastTouches)) return;
        try
        {
            RimeNative.setTouchPoints(handle, encoded);
            lastTouches = encoded;
        }
        catch (LinkageError e)
        {
            touchUnsupported = true;
        }
    }

    synchronized State processKey(int key, int modifiers)
    {
        requireOpen();
        // The touch trail must describe the input the key will produce, so it is predicted before
        // the native key runs: with lastInput "ni", an unmodified 'h' sends "nih" and unmodified
        // 0xff08 sends "n"; any other key or modifier sends null.
        if (modifiers == 0 && key >= 'a' && key <= 'z') sendTouches(lastInput + (char) key);
        else if (modifiers == 0 && key == 0xff08)
            sendTouches(lastInput.isEmpty() ? "" : lastInput.substring(0, lastInput.length() - 1));
        else sendTouches(null);
        RimeNative.processKey(handle, key, modifiers);
        return read(++revision);
    }

    synchronized State replaceInput(String input)
    {
        requireOpen();
        // Clearing first makes the new input replace the composition rather than extend it.
        RimeNative.clear(handle);
        return setInput(input);
    }

    synchronized State setInput(String input)
    {
        requireOpen();
        sendTouches(input);
        if (!RimeNative.setInput(handle, input)) throw new IllegalStateException("Rime input rejected");
        return read(++revision);
    }

    synchronized State select(long expectedRevision, int index)
    {
        requireOpen();
        // Callers pass the revision of the State they chose from; any call in between makes it
        // stale.
        if (expectedRevision != revision) throw new IllegalStateException("Stale Rime candidate");
        if (!RimeNative.selectCandidate(handle, index)) throw new IllegalArgumentException("Invalid Rime candidate");
        return read(++revision);
    }

    synchronized State selectSyllable(String text)
    {
        requireOpen();
        sendTouches(null);
        RimeNative.selectSyllable(handle, text);
        return read(++revision);
    }

    synchronized State commit()
    {
        requireOpen();
        RimeNative.commit(handle);
        return read(++revision);
    }

    synchronized void setOption(String name, boolean value)
    {
        requireOpen();
        RimeNative.setOption(handle, name, value);
    }

    synchronized State clear()
    {
        requireOpen();
        RimeNative.clear(handle);
        return read(++revision);
    }

    synchronized String confirmedText()
    {
        requireOpen();
        return RimeNative.confirmedText(handle);
    }

    synchronized String runtimeStatus()
    {
        requireOpen();
        return RimeNative.runtimeStatus(handle);
    }

    /**
     * Rereads without bumping the revision, so a pending select against this revision stays valid.
     */
    synchronized State state()
    {
        requireOpen();
        return read(revision);
    }

    /**
     * Builds a State from readCandidates with a caller-chosen limit; unlike read, it leaves
     * lastInput unchanged.
     */
    synchronized State state(int limit)
    {
        requireOpen();
        return new State(revision, RimeNative.readCandidates(handle, limit));
    }

    /**
     * Also refreshes lastInput, which the next processKey prediction depends on.
     */
    private State read(long nextRevision)
    {
        State state = new State(nextRevision, RimeNative.readState(handle, candidateLimit > 0 ? 1 : 0));
        lastInput = state.input;
        return state;
    }

    private void requireOpen()
    {
        if (handle == 0) throw new IllegalStateException("Rime session closed");
    }

    @Override
    public synchronized void close()
    {
        // Repeated close is a no-op; the revision bump makes any revision held by a caller stale.
        if (handle == 0) return;
        RimeNative.destroySession(handle);
        handle = 0;
        ++revision;
    }

    /**
     * index is the candidate's position in the State's list, which is the value select passes to
     * native code.
     */
    static final class Candidate
    {
        final int index;
        final String text;
        final String comment;
        final int rankingFlags;

        Candidate(int index, String text, String comment)
        {
            this(index, text, comment, 0);
        }

        Candidate(int index, String text, String comment, int rankingFlags)
        {
            this.index = index;
            this.text = text;
            this.comment = comment;
            this.rankingFlags = rankingFlags;
        }
    }

    static final class State
    {
        final long revision;
        final String input;
        final String preedit;
        final String commit;
        final String pendingInput;
        final List<Candidate> candidates;

        /**
         * Wire layout: input, preedit, commit and pendingInput, then candidates as (text, comment)
         * pairs, or (text, comment, flags) triples when wire[4] holds the V2 marker. With the
         * marker, length 11 gives offset 5, stride 3 and (11 - 5) / 3 = 2 candidates; without it,
         * length 8 gives (8 - 4) / 2 = 2.
         */
        State(long revision, String[] wire)
        {
            boolean hasFlags = wire != null && wire.length >= 5
                    && "\u001eGLASS_CANDIDATES_V2".equals(wire[4]);
            int offset = hasFlags ? 5 : 4;
            int stride = hasFlags ? 3 : 2;
            if (wire == null || wire.length < offset || (wire.length - offset) % stride != 0)
                throw new IllegalStateException("Invalid Rime state");
            this.revision = revision;
            input = wire[0];
            preedit = wire[1];
            commit = wire[2];
            pendingInput = wire[3];
            List<Candidate> parsed = new ArrayList<>((wire.length - offset) / stride);
            for (int i = offset; i < wire.length; i += stride)
            {
                int flags = hasFlags ? parseFlags0To15(wire[i + 2]) : 0;
                parsed.add(new Candidate((i - offset) / stride, wire[i], wire[i + 1], flags));
            }
            candidates = Collections.unmodifiableList(parsed);
        }

        // Decodes a decimal flag string in 0..15; anything else yields 0.
        private static int parseFlags0To15(String s)
        {
            if (s == null) return 0;
            int n = s.length();
            if (n == 1)
            {
                char c = s.charAt(0);
                return c >= '0' && c <= '9' ? c - '0' : 0;
            }
            // For example "12" gives 12, while "16", "07" and "-1" give 0.
            if (n == 2 && s.charAt(0) == '1')
            {
                char u = s.charAt(1);
                return u >= '0' && u <= '5' ? (u - '0') + 10 : 0;
            }
            return 0;
        }

        String pendingNineKeys()
        {
            return pendingNineKeys(pendingInput);
        }

        static String pendingNineKeys(String raw)
        {
            return raw.substring(lockedPrefixEnd(raw));
        }

        /**
         * Returns the index just past the last apostrophe in the leading run of lowercase letters
         * and apostrophes; the first other character stops the scan. "ni'hao'4" gives 7, so
         * pendingNineKeys returns "4"; "abc" gives 0, so the whole string is pending.
         */
        static int lockedPrefixEnd(String raw)
        {
            int end = 0;
            for (int i = 0; i < raw.length(); ++i)
            {
                char c = raw.charAt(i);
                if (c == '\'') end = i + 1;
                else if (c < 'a' || c > 'z') return end;
            }
            return end;
        }

        String rawLetters(boolean nineKeys)
        {
            return rawLetters(nineKeys, NinePreedit.EMPTY);
        }

        /**
         * Without nine keys the plain input is returned. Otherwise pendingInput, or input when
         * nothing is pending, is rendered with the first candidate's comment and stripped of
         * spaces.
         */
        String rawLetters(boolean nineKeys, NinePreedit preedit)
        {
            if (!nineKeys) return input;
            String raw = pendingInput.isEmpty() ? input : pendingInput;
            String comment = candidates.isEmpty() ? "" : candidates.get(0).comment;
            return renderNine(raw, comment, preedit).replace(" ", "");
        }

        String displayPreedit(boolean nineKeys)
        {
            return displayPreedit(nineKeys, null, NinePreedit.EMPTY);
        }

        String displayPreedit(boolean nineKeys, String currentComment)
        {
            return displayPreedit(nineKeys, currentComment, NinePreedit.EMPTY);
        }

        String displayPreedit(
                boolean nineKeys, String currentComment, NinePreedit preedit)
        {
            if (!nineKeys) return this.preedit;
            String raw = pendingInput;
            if (raw.isEmpty()) return this.preedit;
            String prefix = "";
            // When pendingInput differs from input, the preedit starts with text that is not part
            // of the pending keys. That text is kept up to the first digit 2-9 or lowercase
            // letter, so a preedit "你64" keeps "你" ahead of the rendered keys.
            if (!input.equals(raw))
            {
                int end = 0;
                while (end < this.preedit.length())
                {
                    char c = this.preedit.charAt(end);
                    if ((c >= '2' && c <= '9') || (c >= 'a' && c <= 'z')) break;
                    ++end;
                }
                prefix = this.preedit.substring(0, end);
            }
            return prefix + renderNine(raw, currentComment, preedit);
        }

        /**
         * Tries readings in order: the caller's current comment, then each candidate whose flags
         * lack bit 8 and whose comment spells raw, then the first candidate's comment, and finally
         * an unmatched format of raw.
         */
        private String renderNine(String raw, String currentComment, NinePreedit preedit)
        {
            String current = preedit.matchingReading(raw, currentComment, true);
            if (!current.isEmpty()) return current;
            for (Candidate c : candidates)
                if ((c.rankingFlags & 8) == 0
                        && matchesNineSpelling(raw, c.comment))
            {
                String exact = preedit.matchingReading(raw, c.comment, false);
                if (!exact.isEmpty()) return exact;
            }
            if (!candidates.isEmpty())
            {
                String matching = preedit.matchingReading(raw, candidates.get(0).comment, true);
                if (!matching.isEmpty()) return matching;
            }
            return preedit.format(raw, "");
        }

        /**
         * Each lowercase letter in the comment must match the next raw character literally or as
         * PinyinEngine.digitOf of that letter. An apostrophe or whitespace in the comment may
         * consume one apostrophe in raw after a syllable, and one trailing apostrophe in raw is
         * allowed. Comment "ni hao" matches raw "ni'hao" and "nihao", comment "ni" matches "ni'",
         * and an empty comment never matches.
         */
        static boolean matchesNineSpelling(String raw, String comment)
        {
            int i = 0;
            boolean pendingSyllable = false;
            boolean matched = false;
            for (int ci = 0; ci < comment.length(); ++ci)
            {
                char expected = comment.charAt(ci);
                if (expected == '\'' || Character.isWhitespace(expected))
                {
                    if (pendingSyllable && i < raw.length() && raw.charAt(i) == '\'') ++i;
                    pendingSyllable = false;
                    continue;
                }
                if (expected < 'a' || expected > 'z' || i >= raw.length()) return false;
                char actual = raw.charAt(i++);
                if (actual != expected && actual != PinyinEngine.digitOf(expected)) return false;
                pendingSyllable = true;
                matched = true;
            }
            if (pendingSyllable && i + 1 == raw.length() && raw.charAt(i) == '\'') ++i;
            return matched && i == raw.length();
        }
    }
}
