/*
 * Buffers a keyboard view's touch stream so that a two-finger sideways swipe can pick a hand,
 * while a glide the board tracks or an ordinary key touch still reaches its handler. On the first
 * down it starts a deferred key press, stores copies of events in pending and schedules a
 * long-press timeout. It then either consumes the gesture (swipe recognised, glide started, or
 * multi-touch abandoned) or replays the stored copies to dispatchKeyTouch and forwards every later
 * event there. The flags hold until the next down or cancel calls reset.
 */
package com.soldalia.ime;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/** Detects a two-finger sideways swipe that selects a hand; other touches are replayed to the keys. */
final class GlideHandGesture {
    private final GeometryBoard board;
    private final int slop;
    private final ArrayList<MotionEvent> pending = new ArrayList<>();
    private GlassKey preview;
    private boolean passedToKeys, consumed, gliding, moved, paired;
    /**
     * Slot 0 and 1 index the two paired fingers across ids, start positions, deltas and direction.
     */
    private final int[] ids = new int[2], direction = new int[2];
    private final float[] startX = new float[2], startY = new float[2], deltaX = new float[2], deltaY = new float[2];
    /**
     * A finger counts as sideways when |x| exceeds |y| times tan 15°, that is, when its path lies
     * more than 15° off vertical.
     */
    private final double verticalCone = Math.tan(Math.toRadians(15));
    /**
     * If the long-press timeout passes with no movement, the held touch goes to the keys.
     */
    private final Runnable hold = this::passToKeys;

    GlideHandGesture(GeometryBoard board) {
        this.board = board;
        slop = ViewConfiguration.get(board.getContext()).getScaledTouchSlop();
    }

    boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Resetting first recycles anything left from the previous gesture before the new down
            // is stored.
            reset();
            remember(event);
            preview = board.touchTarget(event.getX(), event.getY());
            if (preview != null) preview.beginDeferredPress(event);
            board.trackGlide(event, true);
            board.postDelayed(hold, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            if (passedToKeys) board.dispatchKeyTouch(event);
            board.trackGlide(event, true); reset(); return true;
        }
        if (consumed) return true;
        if (passedToKeys) return board.dispatchKeyTouch(event);
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            board.removeCallbacks(hold);
            // Any other pointer count here leads to one of two outcomes: if anything moved or a
            // glide started, the gesture is dropped, otherwise the stored events go to the keys.
            if (event.getPointerCount() != 2) { if (moved || gliding) consume(); else { remember(event); passToKeys(); } return true; }
            // A cancelled copy tells glide tracking to drop the one-finger trail now that a second
            // finger is down.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            board.trackGlide(cancel, true);
            cancel.recycle();
            for (int i = 0; i < 2; i++) {
                ids[i] = event.getPointerId(i); startX[i] = event.getX(i); startY[i] = event.getY(i); direction[i] = 0;
            }
            // While gliding, pending was already discarded, so this down is not stored.
            paired = true; if (!gliding) remember(event); return true;
        }
        if (paired) {
            int a = event.findPointerIndex(ids[0]), b = event.findPointerIndex(ids[1]);
            if (a < 0 || b < 0) { consume(); return true; }
            // Index historySize stands for the current sample, so batched samples from a fast
            // swipe are each checked.
            for (int i = 0; i <= event.getHistorySize(); i++) {
                boolean current = i == event.getHistorySize();
                int da = travel(event, a, 0, i, current), db = travel(event, b, 1, i, current);
                // Both fingers must reach the distance threshold in the same direction, with a dot
                // product above half the product of their lengths (under 60° apart). For example,
                // (500,0) and (450,100) give 225000 against about 115250, so they pass.
                if (da != 0 && da == db && deltaX[0] * deltaX[1] + deltaY[0] * deltaY[1]
                        > Math.hypot(deltaX[0], deltaY[0]) * .5 * Math.hypot(deltaX[1], deltaY[1])) {
                    consume(); board.selectHand.accept(da < 0 ? "left" : "right"); return true;
                }
            }
            // Once a finger passes slop, the stored events can no longer replay as a tap.
            if (moved) discard();
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
                if (moved || gliding) consume(); else { remember(event); passToKeys(); }
            }
            return true;
        }
        if (board.trackGlide(event, true)) {
            // On the first glide event, the stored events and the hold timer are dropped.
            if (!gliding) { discard(); board.removeCallbacks(hold); }
            gliding = true; return true;
        }
        if (action == MotionEvent.ACTION_UP) { remember(event); passToKeys(); }
        else if (action == MotionEvent.ACTION_MOVE && !pending.isEmpty()) {
            MotionEvent start = pending.get(0);
            if (Math.hypot(event.getX() - start.getX(), event.getY() - start.getY()) > slop) {
                board.removeCallbacks(hold);
                // While the board still has a glide candidate, events keep being stored instead of
                // replayed.
                if (!board.hasGlideCandidate()) { remember(event); passToKeys(); }
            }
        }
        return true;
    }

    private int travel(MotionEvent event, int sourceIndex, int slot, int history, boolean current) {
        float sourceX = current ? event.getX(sourceIndex) : event.getHistoricalX(sourceIndex, history);
        float sourceY = current ? event.getY(sourceIndex) : event.getHistoricalY(sourceIndex, history);
        float x = sourceX - startX[slot], y = sourceY - startY[slot];
        deltaX[slot]=x; deltaY[slot]=y; double distance = Math.hypot(x, y);
        if (distance > slop) { moved = true; if (Math.abs(x) > Math.abs(y) * verticalCone) direction[slot] = x < 0 ? -1 : 1; }
        // On a 1080-pixel-wide display the threshold is 432 pixels. Below it, or if no sideways
        // direction was ever set, the result is 0.
        return distance >= board.getResources().getDisplayMetrics().widthPixels * .40f ? direction[slot] : 0;
    }

    private void remember(MotionEvent event) { pending.add(MotionEvent.obtain(event)); }

    private void passToKeys() {
        board.removeCallbacks(hold);
        // Snapshot first; passedToKeys is set before the replay so later events go straight to
        // dispatchKeyTouch.
        ArrayList<MotionEvent> snapshot = new ArrayList<>(pending);
        pending.clear();
        GlassKey replay = preview;
        preview = null;
        if (replay != null) replay.hideDeferredPreview();
        passedToKeys = true;
        try {
            OneHandGesture.replayKeyEvents(() -> {
                for (MotionEvent old : snapshot) board.dispatchKeyTouch(old);
            });
        } finally {
            // The copies are recycled and the deferred replay finished even if dispatch throws.
            for (MotionEvent old : snapshot) old.recycle();
            if (replay != null) replay.finishDeferredReplay();
        }
    }

    private void discard() {
        for (MotionEvent held : pending) held.recycle();
        pending.clear();
        if (preview != null) {
            preview.hideDeferredPreview();
            preview.endDeferredPress();
            preview = null;
        }
    }
    private void consume() { discard(); board.removeCallbacks(hold); consumed = true; }
    /**
     * consume sets consumed, so clearing the flags must come after it.
     */
    void reset() { consume(); passedToKeys = consumed = gliding = moved = paired = false; }
}
