/*
 * Moves a row's clickable keys out from under system navigation buttons that overlap it and shifts
 * key icons toward those buttons' vertical center. Each layout pass or insets change records where
 * the framework placed the keys as slots, then registers a pre-draw listener that runs once.
 * Before the next frame, that listener unregisters itself and runs alignSlots. alignSlots gathers
 * overlapping button rectangles in row coordinates, computes an icon offset, and passes slots and
 * buttons to place to get new horizontal bounds. The keys list, the slots list and the pending
 * observer are shared between these steps, and keys and slots stay index-aligned.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Footer row that moves its keys out from under the system navigation buttons drawn over
 * the keyboard and aligns the key icons vertically with them. Alignment runs before the
 * next draw. If no system button is measurable, the framework layout is used unchanged.
 */
final class ImeFooterRow extends LinearLayout {
    /**
     * Visible clickable children in child order; index i matches slots and the list returned by
     * place.
     */
    private final List<View> keys = new ArrayList<>(3);
    /**
     * Each key's bounds from the framework layout, in row coordinates; slot 0 also serves as the
     * row's vertical band.
     */
    private final List<Rect> slots = new ArrayList<>(3);
    /**
     * Scratch buffer for getLocationInWindow, overwritten by every lookup, so each value is copied
     * out before the next call.
     */
    private final int[] point = new int[2];
    /**
     * Removes itself before aligning so it runs once per scheduling; returning true lets the frame
     * draw with the new bounds.
     */
    private final ViewTreeObserver.OnPreDrawListener alignBeforeDraw = () -> {
        cancelAlignment();
        alignSlots();
        return true;
    };
    /**
     * getIdentifier returns 0 when the framework has no such id, which addSystemButton treats as
     * no button.
     */
    private final int backId = getResources().getIdentifier("input_method_nav_back", "id", "android");
    private final int pickerId = getResources().getIdentifier("input_method_nav_ime_switcher", "id", "android");

    /**
     * Observer that currently holds alignBeforeDraw, or null when nothing is scheduled.
     */
    private ViewTreeObserver pendingDraw;
    private String lastReportedGeometry;

    ImeFooterRow(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Slots are rebuilt from the framework's fresh placement each pass, so place always starts
        // from unshifted positions.
        keys.clear();
        slots.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isClickable() && child.getVisibility() == VISIBLE) {
                keys.add(child);
                slots.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
            }
        }
        scheduleAlignment();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        scheduleAlignment();
        return super.onApplyWindowInsets(insets);
    }

    private void scheduleAlignment() {
        ViewTreeObserver tree = getViewTreeObserver();
        // The same live observer already holds the listener, so adding it again would duplicate
        // it; a dead observer cannot take listeners.
        if (tree == pendingDraw || !tree.isAlive()) return;
        cancelAlignment();
        pendingDraw = tree;
        tree.addOnPreDrawListener(alignBeforeDraw);
    }

    private void cancelAlignment() {
        // ViewTreeObserver throws on a dead observer, so only a live one is touched; the reference
        // is cleared either way.
        if (pendingDraw != null && pendingDraw.isAlive()) {
            pendingDraw.removeOnPreDrawListener(alignBeforeDraw);
        }
        pendingDraw = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAlignment();
        super.onDetachedFromWindow();
    }

    private void addSystemButton(List<Rect> buttons, int id, int rowLeft, int rowTop) {
        // The system buttons sit elsewhere in the hierarchy, so the lookup starts at the root
        // view.
        View button = id == 0 ? null : getRootView().findViewById(id);
        if (button == null || !button.isShown() || button.getWidth() == 0) return;
        button.getLocationInWindow(point);
        // Subtracting the row's window origin turns window coordinates into row coordinates,
        // matching the slots.
        int left = point[0] - rowLeft;
        int top = point[1] - rowTop;
        buttons.add(new Rect(left, top, left + button.getWidth(), top + button.getHeight()));
    }

    private void alignSlots() {
        if (!isAttachedToWindow() || keys.isEmpty()) return;
        getLocationInWindow(point);
        int rowLeft = point[0];
        int rowTop = point[1];
        List<Rect> buttons = new ArrayList<>(3);
        addSystemButton(buttons, backId, rowLeft, rowTop);
        addSystemButton(buttons, pickerId, rowLeft, rowTop);
        Rect row = slots.get(0);
        // Buttons outside the row's vertical band, or with no area, cannot cover a key.
        buttons.removeIf(b -> b.bottom <= row.top || b.top >= row.bottom || b.isEmpty());

        WindowInsets insets = getRootWindowInsets();
        // Only when no button view was found does API 36 fall back to tappable-element rectangles,
        // shifted by the row's window origin like the button views.
        if (buttons.isEmpty() && Build.VERSION.SDK_INT >= 36 && insets != null) {
            for (Rect tappable : insets.getBoundingRects(WindowInsets.Type.tappableElement())) {
                Rect local = new Rect(tappable);
                local.offset(-rowLeft, -rowTop);
                buttons.add(local);
            }
        }
        buttons.removeIf(b -> b.bottom <= row.top || b.top >= row.bottom || b.isEmpty());

        int fallbackCenter = row.centerY();
        int tappableBottom = insets == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.tappableElement()).bottom
                : Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ? insets.getTappableElementInsets().bottom : insets.getSystemWindowInsetBottom();
        getRootView().getLocationInWindow(point);
        int rootBottom = point[1] + getRootView().getHeight() - rowTop;
        // True when the row's center lies inside the bottom tappable inset band of the root view.
        boolean belowForeignWindow = tappableBottom > 0
                && fallbackCenter >= rootBottom - tappableBottom && fallbackCenter < rootBottom;
        // The back button is added first, so its center wins. With a row center of 40 px and a
        // button centered at 43 px, offset is 3. A shift of more than 4 dp resets to 0.
        int center = !buttons.isEmpty() ? buttons.get(0).centerY()
                : belowForeignWindow ? rootBottom - tappableBottom / 2 : fallbackCenter;
        int offset = center - fallbackCenter;
        if (Math.abs(offset) > dp(4)) offset = 0;

        // Keeps 2 dp between keys and buttons and requires keys of at least 24 dp; with no
        // buttons, place returns the slots unchanged.
        List<Rect> layout = place(slots, buttons, getWidth(), dp(2), dp(24));
        for (int i = 0; i < keys.size(); i++) {
            View key = keys.get(i);
            Rect bounds = layout.get(i);
            // Keys already at their bounds are skipped to avoid a redundant layout call.
            if (key.getLeft() != bounds.left || key.getTop() != bounds.top
                    || key.getRight() != bounds.right || key.getBottom() != bounds.bottom) {
                key.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
            if (key instanceof GlassKey) ((GlassKey) key).setFooterIconOffset(offset);
        }
        if (DiagnosticLog.isCollecting()) {
            String state = "row=" + rowLeft + "," + rowTop
                    + " slots=" + layout
                    + " iconOffset=" + offset;
            // Only geometry that differs from the last logged state is written, so repeated
            // pre-draw passes log it once.
            if (!state.equals(lastReportedGeometry)) {
                lastReportedGeometry = state;
                DiagnosticLog.log("ime_footer_layout", state);
            }
        }
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // Finds the widest equal key width that fits into the gaps between the buttons, then moves
    // each slot as close to its original position as the gaps and the preceding slots allow.
    static List<Rect> place(List<Rect> slots, List<Rect> buttons, int width, int margin, int min) {
        if (slots.isEmpty() || buttons.isEmpty()) return slots;
        List<Rect> sorted = new ArrayList<>(buttons);
        sorted.sort(Comparator.comparingInt(r -> r.left));
        // Free horizontal gaps between buttons, each kept margin away from a button; only left and
        // right of these rectangles are used.
        List<Rect> spans = new ArrayList<>();
        int cursor = 0;
        for (Rect button : sorted) {
            int end = Math.min(width, button.left - margin);
            if (cursor < end) spans.add(new Rect(cursor, 0, end, 1));
            // Max keeps the cursor from moving back when buttons overlap or one lies inside
            // another.
            cursor = Math.max(cursor, button.right + margin);
        }
        if (cursor < width) spans.add(new Rect(cursor, 0, width, 1));

        int maximum = slots.get(0).width();
        int keyWidth = 0;
        // Binary search from min up to the first slot's width for the largest width whose summed
        // per-span capacity holds every slot. With spans 0..180 and 220..400 and three slots, 90
        // fits two per span, but 91 fits one each, so 90 wins.
        for (int low = min, high = maximum; low <= high;) {
            int candidate = (low + high) / 2;
            int capacity = 0;
            for (Rect span : spans) capacity += span.width() / candidate;
            if (capacity >= slots.size()) { keyWidth = candidate; low = candidate + 1; }
            else high = candidate - 1;
        }
        // Zero means even min did not fit, or min exceeds the first slot's width, so the framework
        // layout stays.
        if (keyWidth == 0) return slots;

        // Right-most position each slot may take so that all following slots still fit.
        int[] maxLeft = new int[slots.size()];
        int needed = slots.size() - 1;
        // Packs keys right to left from each span's right end. With spans 0..180 and 220..400 and
        // key 90, this gives maxLeft = {90, 220, 310}.
        for (int i = spans.size() - 1; i >= 0 && needed >= 0; i--) {
            Rect span = spans.get(i);
            for (int x = span.right - keyWidth; x >= span.left && needed >= 0; x -= keyWidth) maxLeft[needed--] = x;
        }
        List<Rect> adjusted = new ArrayList<>(slots.size());
        // floor is the previous key's right edge, so keys never overlap and keep their order.
        int floor = 0;
        for (int i = 0; i < slots.size(); i++) {
            Rect base = slots.get(i);
            int ideal = base.left + (base.width() - keyWidth) / 2;
            // maxLeft[i] is always feasible, so it is the default choice.
            int selected = maxLeft[i];
            for (Rect span : spans) {
                int from = Math.max(floor, span.left);
                int to = Math.min(maxLeft[i], span.right - keyWidth);
                if (from > to) continue;
                // The ideal is clamped into this span between the previous key's right edge and
                // maxLeft[i].
                int choice = Math.max(from, Math.min(ideal, to));
                // With slots of 133 px at 0, 133 and 266 and key 90, the ideals are 21, 154 and
                // 287. Floor and maxLeft keep the second and third keys out of the first span, so
                // they land at 220 and 310.
                if (Math.abs(choice - ideal) < Math.abs(selected - ideal)) selected = choice;
            }
            floor = selected + keyWidth;
            adjusted.add(new Rect(selected, base.top, floor, base.bottom));
        }
        return adjusted;
    }
}
