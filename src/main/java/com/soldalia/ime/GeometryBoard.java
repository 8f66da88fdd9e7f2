/*
 * Collects every GlassKey that has geometry insets from the nested rows, shrinks each one by the
 * gap saved for its role (letters, characters or functions) and axis, resolves overlaps between
 * neighbours, and lays the keys out again by hand after the normal LinearLayout pass. onLayout
 * rebuilds the node list on each pass and reuses the last solve when nothing it measured has
 * changed. touchTarget, bounds and letterCentres read the keys' placed rectangles in board
 * coordinates. Touches go first to an optional GlideHandGesture, then to trackGlide, which can
 * turn a drag from a lowercase letter into glide typing, and otherwise to dispatchKeyTouch, which
 * sends each pointer to the key it went down on.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Lays out keys with per-role spacing and routes key touches and glide typing. */
final class GeometryBoard extends LinearLayout {
    /**
     * Glide-typing callbacks. begin gets the tag of the key where the drag started. finish gets a
     * copy of the stored x/y trail, each lowercase letter key's centre in board coordinates, and
     * the letter width as the radius. abandon is called when a started glide is cancelled or a
     * second finger lands. enabled is checked only on each DOWN.
     */
    interface Glide {
        boolean enabled();

        void begin(String word);

        void finish(float[] trail, Map<Character, float[]> centres, float radius);

        void abandon();
    }

    /**
     * The order of ROLES and AXES fixes the order in which spacingSignature folds the six saved
     * gaps.
     */
    private static final String[] ROLES = {"letters", "characters", "functions"};
    private static final String[] AXES = {"gapX", "gapY"};
    /**
     * Runs after every onLayout that finds keys, whether it reused the cached solve, kept the
     * stock layout or placed a new solve.
     */
    Runnable onGeometryChanged;
    final SharedPreferences prefs;
    final String profile;
    /**
     * Refilled by collect on each layout pass in view-tree order; touchTarget returns the first
     * node whose rectangle contains the point, so where rectangles touch the earlier key wins.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final Paint measurePaint = new Paint();
    private final Rect tempBounds = new Rect();
    /**
     * Maps a pointer id to the key that pointer went down on; several pointers may map to one key.
     */
    private final SparseArray<GlassKey> touches = new SparseArray<>();
    // Preallocated x/y pairs so moves never allocate.
    private final float[] trail = new float[4096];
    /**
     * Number of floats used in trail, always even; the array holds 2048 points and addTrail drops
     * any beyond that.
     */
    private int trailSize;
    /**
     * -1 while no drag is tracked for glide.
     */
    private int glidePointer = -1;
    /**
     * True from a DOWN on a lowercase letter key until the drag is ruled out, becomes a glide and
     * ends, or is cancelled.
     */
    private boolean glideCandidate;
    private boolean gliding;
    private float glideStartX;
    private float glideStartY;
    private float glideTravel;
    private GlassKey glideKey;
    /**
     * Event time of the DOWN that began the candidate.
     */
    private long glideDown;
    /**
     * Stays 0 until the pointer first moves more than a quarter letter width from its DOWN point;
     * then it holds that event's time.
     */
    private long glideMoved;
    private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Opaque ARGB colour; dispatchDraw varies only its alpha.
     */
    int trailColor = 0xff3b82f6;
    /**
     * The first real move must come within 180 ms of the DOWN, and a finished trail also fades
     * over 180 ms.
     */
    static final long GLIDE_START_MS = 180L;
    /**
     * Fractions of the letter width: with a 36 px width a glide needs 32.4 px of travel and must
     * leave the origin key by more than 5.4 px.
     */
    static final float GLIDE_TRAVEL = 0.90f;
    static final float GLIDE_EXIT = 0.15f;
    Glide glide;
    // Receives "left" or "right" when GlideHandGesture sees the two-finger side swipe.
    Consumer<String> selectHand;
    // Set in one-hand swipe mode with glide on: it decides each touch before keys or glide see it.
    GlideHandGesture hands;
    /**
     * Uptime at which the current trail fade began.
     */
    private long fadeStarted;
    /**
     * 0 means not yet measured; letterWidth then refreshes it.
     */
    private float cachedLetterWidth;
    /**
     * Set on each DOWN: true when neither a key nor a fallback letter is under the finger, so that
     * whole gesture goes to the ordinary ViewGroup dispatch.
     */
    private boolean passthrough;
    /**
     * Fades the trail linearly and reposts itself every frame until 180 ms have passed, then
     * clears it; for example, 90 ms in gives alpha 0.5. While a glide runs it stops without
     * reposting.
     */
    private final Runnable fadeTrailTask = new Runnable() {
        @Override public void run() {
            if (gliding) return;
            long age = SystemClock.uptimeMillis() - fadeStarted;
            if (age >= GLIDE_START_MS) { trailSize = 0; trailAlpha = 1f; invalidate(); }
            else { trailAlpha = 1f - age / (float) GLIDE_START_MS; invalidate(); postOnAnimation(this); }
        }
    };
    private float trailAlpha = 1f;
    /**
     * Result of the last full solve and the board size and spacing signature it was made for;
     * reuseGeometry compares against these.
     */
    private List<Node> cachedNodes;
    private int cachedWidth;
    private int cachedHeight;
    private long cachedSpacing;
    /**
     * Set when some key could not take its full saved gap because of its label, the board edge or
     * an overlap with a neighbour.
     */
    boolean limited;
    /**
     * Once a solve has run, later passes keep solving even if every gap returns to 0, instead of
     * keeping the stock layout.
     */
    boolean applied;
    /**
     * Counts layout passes that did not reuse the cache, including those that keep the stock
     * layout.
     */
    int geometrySolves;

    /**
     * Keys may draw outside their parents, and split pointers are allowed so several fingers can
     * reach different children through the normal dispatch.
     */
    GeometryBoard(Context context, SharedPreferences preferences, String profileName) {
        super(context);
        prefs = preferences;
        profile = profileName;
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        setMotionEventSplittingEnabled(true);
    }

    /**
     * Folds the six saved gaps into a base-21 number after shifting each by 10, so any value in
     * saveSpacing's range -10..10 becomes one digit from 0 to 20 and distinct settings give
     * distinct signatures; with every gap at 0 each digit is 10.
     */
    private long spacingSignature() {
        long result = 0;
        for (String role : ROLES) for (String axis : AXES) result = result * 21 + KeyboardGeometry.value(prefs, profile, role, axis) + 10;
        return result;
    }

    /**
     * Returns false if the board size, spacing signature or key count differs, or if any key
     * differs in identity, parent offset, input rectangle, label text, text size or typeface. On a
     * match it swaps in the cached Node objects, which still carry their solved sizes.
     */
    private boolean reuseGeometry(long spacingSignature) {
        if (cachedNodes == null || cachedWidth != getWidth() || cachedHeight != getHeight()
                || cachedSpacing != spacingSignature || cachedNodes.size() != nodes.size()) return false;
        // Reuse the cached solve only when every key and its measured inputs are unchanged.
        for (int index = 0; index < nodes.size(); index++) {
            Node fresh = nodes.get(index);
            Node cached = cachedNodes.get(index);
            if (fresh.key != cached.key || fresh.parentX != cached.parentX || fresh.parentY != cached.parentY
                    || !fresh.inputBounds.equals(cached.inputBounds) || !fresh.inputText.equals(cached.inputText)
                    || fresh.inputSize != cached.inputSize || fresh.inputTypeface != cached.inputTypeface) return false;
        }
        nodes.clear();
        nodes.addAll(cachedNodes);
        // The parent layout pass has just placed the keys again, so reapply the cached positions.
        for (Node cached : nodes) placeKey(cached);
        refreshLetterWidth();
        return true;
    }

    /**
     * Turns the node's board-coordinate centre and solved size back into the parent's coordinates;
     * for example, cx 100, w 40 and parentX 20 give left 60. A key is measured again only when its
     * size changed, and never below 1 px.
     */
    private void placeKey(Node node) {
        GlassKey key = node.key;
        int left = Math.round(node.cx - node.w / 2f) - node.parentX;
        int top = Math.round(node.cy - node.h / 2f) - node.parentY;
        int width = Math.max(1, Math.round(node.w));
        int height = Math.max(1, Math.round(node.h));
        if (key.getMeasuredWidth() != width || key.getMeasuredHeight() != height)
            key.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        key.layout(left, top, left + width, top + height);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    /**
     * Only keys given insets are collected; collect trims the insets from the slot or laid-out
     * rectangle to get the key's base rectangle. Views that are not GlassKey are ignored.
     */
    static void insets(View key, int left, int top, int right, int bottom) {
        if (key instanceof GlassKey) ((GlassKey) key).geometryInsets = new Rect(left, top, right, bottom);
    }

    /**
     * Rectangle in the parent's coordinates used instead of the key's laid-out bounds; collect
     * honours it only when the parent is a KeyRowLayout or FiveColumnLayout.
     */
    static void slot(View key, int left, int top, int right, int bottom) {
        if (key instanceof GlassKey) ((GlassKey) key).geometrySlot = new Rect(left, top, right, bottom);
    }

    private static boolean isSingleAsciiLetter(CharSequence value) {
        if (value == null || value.length() != 1) return false;
        char letter = value.charAt(0);
        return letter >= 'a' && letter <= 'z' || letter >= 'A' && letter <= 'Z';
    }

    /**
     * True only for a one-character String tag from a to z; these keys take part in glide and
     * letter width.
     */
    private static boolean isLowerLetterTag(Object tag) {
        if (!(tag instanceof String)) return false;
        String value = (String) tag;
        return value.length() == 1 && value.charAt(0) >= 'a' && value.charAt(0) <= 'z';
    }

    /**
     * Accepts either case, unlike isLowerLetterTag.
     */
    private static boolean isAlphaTag(Object tag) { return tag instanceof String && isSingleAsciiLetter((String) tag); }

    /**
     * Steps by code point so supplementary characters are tested whole.
     */
    private static boolean hasBopomofo(CharSequence value) {
        for (int index = 0; index < value.length(); ) {
            int code = Character.codePointAt(value, index);
            if (Character.UnicodeScript.of(code) == Character.UnicodeScript.BOPOMOFO) return true;
            index += Character.charCount(code);
        }
        return false;
    }

    private static boolean hasAsciiUpper(CharSequence value) {
        for (int index = 0; index < value.length(); index++) {
            char letter = value.charAt(index);
            if (letter >= 'A' && letter <= 'Z') return true;
        }
        return false;
    }

    /**
     * Chooses the spacing role. A key is letters for a single ASCII letter as both tag and label,
     * any label with Bopomofo, or a digit tag 2 to 9 whose label has an ASCII capital. It is
     * functions when the tag is longer than one character and differs from the label, and
     * characters otherwise. A null tag becomes the string "null", so an untagged key with any
     * other label counts as functions.
     */
    private static String group(GlassKey key) {
        String tag = String.valueOf(key.getTag());
        CharSequence text = key.getText();
        if (isSingleAsciiLetter(tag) && isSingleAsciiLetter(text) || hasBopomofo(text)
                || tag.length() == 1 && tag.charAt(0) >= '2' && tag.charAt(0) <= '9' && hasAsciiUpper(text))
            return "letters";
        return tag.length() > 1 && !tag.contentEquals(text) ? "functions" : "characters";
    }

    /**
     * Walks the tree depth first, adding each parent's offset so every base rectangle ends up in
     * board coordinates. It skips GONE views and does not descend into ScrollView or
     * HorizontalScrollView. GlassKeys without insets are not collected.
     */
    private void collect(ViewGroup parent, int parentX, int parentY) {
        for (int childIndex = 0; childIndex < parent.getChildCount(); childIndex++) {
            View child = parent.getChildAt(childIndex);
            if (child.getVisibility() == View.GONE) continue;
            if (child instanceof GlassKey && ((GlassKey) child).geometryInsets != null) {
                Rect slot = ((GlassKey) child).geometrySlot;
                if (!(parent instanceof KeyRowLayout || parent instanceof FiveColumnLayout)) slot = null;
                RectF original = slot == null ? new RectF(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()) : new RectF(slot);
                Rect insets = ((GlassKey) child).geometryInsets;
                if (insets != null) {
                    original.left += insets.left; original.top += insets.top;
                    original.right -= insets.right; original.bottom -= insets.bottom;
                }
                // From the parent's coordinates to the board's.
                original.offset(parentX, parentY);
                nodes.add(new Node((GlassKey) child, original, parentX, parentY));
            } else if (child instanceof ViewGroup && !(child instanceof ScrollView) && !(child instanceof HorizontalScrollView))
                collect((ViewGroup) child, parentX + child.getLeft(), parentY + child.getTop());
        }
    }

    /**
     * A letter key as both tag and label, used to count the 26-key alphabet.
     */
    private static boolean alphabet(Node node) { return node.alphaTag && isSingleAsciiLetter(node.key.getText()); }

    /**
     * Sets each bottom-row key z..m to the left, right and centre x of the middle-row key s..k
     * above it. Then shift's right edge is put 6 dp left of z and back's left edge 6 dp right of
     * m. Tags are matched lowercased. If any of the fourteen letters is missing, it stops before
     * touching shift or back.
     */
    private void alignAlphabet() {
        String upper = "sdfghjk";
        String lower = "zxcvbnm";
        Map<String, Node> byTag = new HashMap<>();
        for (Node node : nodes) byTag.put(String.valueOf(node.key.getTag()).toLowerCase(Locale.ROOT), node);
        for (int column = 0; column < lower.length(); column++) {
            Node keyAbove = byTag.get(String.valueOf(upper.charAt(column)));
            Node keyBelow = byTag.get(String.valueOf(lower.charAt(column)));
            if (keyAbove == null || keyBelow == null) return;
            keyBelow.base.left = keyAbove.base.left;
            keyBelow.base.right = keyAbove.base.right;
            keyBelow.cx = keyAbove.cx;
        }
        Node z = byTag.get("z");
        Node m = byTag.get("m");
        Node shift = byTag.get("shift");
        Node back = byTag.get("back");
        if (shift != null) { shift.base.right = z.base.left - dp(6); shift.cx = shift.base.centerX(); }
        if (back != null) { back.base.left = m.base.right + dp(6); back.cx = back.base.centerX(); }
    }

    /**
     * super.onLayout puts every key back in its stock place first, so each pass starts from
     * unsolved rectangles and either reapplies the cache or solves again.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        nodes.clear();
        collect(this, 0, 0);
        if (nodes.isEmpty()) return;
        if (reuseGeometry(spacingSignature())) {
            if (onGeometryChanged != null) onGeometryChanged.run();
            return;
        }
        // A full solve starts here.
        geometrySolves++;
        limited = false;
        float minimumWidth = Float.MAX_VALUE;
        float minimumHeight = Float.MAX_VALUE;
        // Count the keys that make up the A-to-Z alphabet.
        int alphaCount = 0;
        for (Node node : nodes) {
            minimumWidth = Math.min(minimumWidth, node.base.width());
            minimumHeight = Math.min(minimumHeight, node.base.height());
            if (alphabet(node)) alphaCount++;
        }
        // Minimum key width and height reach migrateSpacing in dp, computed before any alignment.
        boolean aligned = KeyboardGeometry.compact(profile) && alphaCount == 26;
        // Compact profiles migrate spacing only when the full alphabet is present.
        if (!KeyboardGeometry.compact(profile) || aligned)
            KeyboardGeometry.migrateSpacing(prefs, profile, minimumWidth / dp(1), minimumHeight / dp(1));
        // Alignment runs before the sizes below, so w0 and cx already use the aligned rectangles.
        if (aligned) alignAlphabet();
        for (Node node : nodes) {
            GlassKey key = node.key;
            node.role = group(key);
            // The first text size seen is kept, so later label shrinking is always measured
            // against the original and never compounds.
            if (key.geometryTextSize == 0f) key.geometryTextSize = key.getTextSize();
            node.w0 = node.base.width(); node.h0 = node.base.height();
            measurePaint.set(key.getPaint()); measurePaint.setTextSize(key.geometryTextSize);
            CharSequence label = key.getText();
            // An empty label is treated as a 16 dp text box.
            float textWidth = label.length() == 0 ? dp(16) : measurePaint.measureText(label, 0, label.length());
            float textHeight = label.length() == 0 ? dp(16) : measurePaint.getFontMetrics().bottom - measurePaint.getFontMetrics().top;
            // The label floor is the text plus 4 dp and at least 8 dp, but never above the base
            // size: a 30 dp key with a 40 dp label gets minW 30 dp.
            node.minW = Math.min(node.w0, Math.max(dp(8), textWidth + dp(4)));
            node.minH = Math.min(node.h0, Math.max(dp(8), textHeight + dp(4)));
            float targetW = node.w0 - dp(KeyboardGeometry.value(prefs, profile, node.role, "gapX"));
            float targetH = node.h0 - dp(KeyboardGeometry.value(prefs, profile, node.role, "gapY"));
            // Apply the saved gap, but keep room for the label and keep the key inside the board.
            node.w = Math.max(1, Math.min(Math.max(node.minW, targetW), Math.min(node.cx, getWidth() - node.cx) * 2f));
            node.h = Math.max(1, Math.min(Math.max(node.minH, targetH), Math.min(node.cy, getHeight() - node.cy) * 2f));
            // Example in px: w0 100 and gap 10 dp at density 2 give targetW 80. If cx is 30 from
            // the left edge the key is capped at 60, and limited is set because 60 is more than
            // 0.5 away from 80.
            if (Math.abs(node.w - targetW) > 0.5f || Math.abs(node.h - targetH) > 0.5f) limited = true;
        }
        // The stock layout is kept only before any solve has run, without alignment, and when both
        // gaps of every role present are 0.
        boolean freshLayout = !aligned && !applied;
        for (Node node : nodes) {
            if (KeyboardGeometry.value(prefs, profile, node.role, "gapX") != 0
                    || KeyboardGeometry.value(prefs, profile, node.role, "gapY") != 0) freshLayout = false;
        }
        if (freshLayout) {
            // No saved gaps and nothing applied yet: keep the stock layout.
            refreshLetterWidth();
            if (onGeometryChanged != null) onGeometryChanged.run();
            return;
        }
        applied = true;
        // 1 px kept between neighbouring keys.
        float clearance = clearance();
        // Two passes of pairwise overlap resolution.
        for (int iteration = 0; iteration < 2; iteration++) for (int leftIndex = 0; leftIndex < nodes.size(); leftIndex++)
            for (int rightIndex = leftIndex + 1; rightIndex < nodes.size(); rightIndex++) {
                Node first = nodes.get(leftIndex); Node second = nodes.get(rightIndex);
                float dx = Math.abs(first.cx - second.cx); float dy = Math.abs(first.cy - second.cy);
                // Skips pairs already apart on either axis. Otherwise it shrinks along the axis
                // where they are farther apart relative to their sizes. Example: centres 50 px
                // apart horizontally and widths 60 and 60 give extent 98, so separate removes 22
                // px and the pair then sits exactly 1 px apart.
                if (dx + 0.01f >= (first.w + second.w) / 2f + clearance || dy + 0.01f >= (first.h + second.h) / 2f + clearance) continue;
                if (dx / (first.w + second.w) >= dy / (first.h + second.h) && dx > clearance) separate(first, second, true, (dx - clearance) * 2f);
                else if (dy > clearance) separate(first, second, false, (dy - clearance) * 2f);
                // Set for every overlapping pair found, even when neither distance exceeds the
                // clearance and nothing is shrunk.
                limited = true;
            }
        int padding = Math.round(dp(2));
        for (Node node : nodes) {
            GlassKey key = node.key;
            // The background is wrapped once in a GeometryKeyBackground sized from the base
            // rectangle, after unwrapping an InsetDrawable, and the tint list is cleared. Later
            // passes only update its reference size.
            if (!(key.getBackground() instanceof GeometryKeyBackground)) {
                Drawable drawable = key.getBackground();
                if (drawable instanceof InsetDrawable) drawable = ((InsetDrawable) drawable).getDrawable();
                if (drawable != null) { key.setBackground(new GeometryKeyBackground(drawable, node.base.width(), node.base.height())); key.setBackgroundTintList(null); }
            } else ((GeometryKeyBackground) key.getBackground()).reference(node.base.width(), node.base.height());
            measurePaint.set(key.getPaint()); measurePaint.setTextSize(key.geometryTextSize);
            CharSequence label = key.getText();
            float labelWidth = label.length() == 0 ? 0f : measurePaint.measureText(label, 0, label.length());
            float labelHeight = measurePaint.getFontMetrics().bottom - measurePaint.getFontMetrics().top;
            // Example: node.w 40 px, dp(4) of 8 px and a 64 px label give fit 0.5, so a 30 px text
            // size becomes 15 px.
            float fit = Math.min(1f, Math.min((node.w - dp(4)) / Math.max(1, labelWidth), (node.h - dp(4)) / Math.max(1, labelHeight)));
            // Shrink the label to fit the key, but never below a tenth of its original size.
            float desired = key.geometryTextSize * Math.max(0.1f, fit);
            // Changes of 0.25 px or less are skipped, and so is padding that already matches.
            if (Math.abs(key.getTextSize() - desired) > 0.25f) key.setTextSize(TypedValue.COMPLEX_UNIT_PX, desired);
            if (key.getPaddingLeft() != padding || key.getPaddingTop() != padding
                    || key.getPaddingRight() != padding || key.getPaddingBottom() != padding)
                key.setPadding(padding, padding, padding, padding);
            placeKey(node);
        }
        // Copies the list but shares the Node objects, so a later reuse restores these solved
        // sizes.
        cachedNodes = new ArrayList<>(nodes);
        // The signature is taken again after migrateSpacing may have rewritten the saved values,
        // so it matches what the next pass reads.
        cachedWidth = getWidth(); cachedHeight = getHeight(); cachedSpacing = spacingSignature();
        refreshLetterWidth();
        if (onGeometryChanged != null) onGeometryChanged.run();
    }

    /**
     * Averages the placed widths of lowercase letter keys still under this board; letters 30, 32
     * and 34 px wide give 32. It falls back to 36 dp when there are none.
     */
    private void refreshLetterWidth() {
        float width = 0f; int count = 0;
        for (Node node : nodes) if (node.lowerLetter) {
            Rect bounds = bounds(node.key, tempBounds); if (bounds != null) { width += bounds.width(); count++; }
        }
        cachedLetterWidth = count == 0 ? dp(36) : width / count;
    }

    /**
     * Shrinks two sizes on one axis until their sum reaches extent. The cut is shared by how far
     * each size is above its base; if that cannot cover it, each size may go down to 1 px. The cut
     * never exceeds the slack. Example: widths 60 and 60, bases 50 and 60, extent 98: the overlap
     * is 22 and the first slack only 10, so both fall back to 59 and each loses 11.
     */
    private void separate(Node left, Node right, boolean horizontal, float extent) {
        float dimensionA = horizontal ? left.w : left.h; float dimensionB = horizontal ? right.w : right.h;
        float overlap = dimensionA + dimensionB - extent; if (overlap <= 0) return;
        float a0 = horizontal ? left.w0 : left.h0; float b0 = horizontal ? right.w0 : right.h0;
        // Distribute the needed shrink by available slack.
        float slackA = Math.max(0f, dimensionA - a0); float slackB = Math.max(0f, dimensionB - b0); float slack = slackA + slackB;
        if (slack < overlap) { slackA = Math.max(0f, dimensionA - 1f); slackB = Math.max(0f, dimensionB - 1f); slack = slackA + slackB; }
        if (slack <= 0f) return; overlap = Math.min(overlap, slack);
        if (horizontal) { left.w -= overlap * slackA / slack; right.w -= overlap * slackB / slack; }
        else { left.h -= overlap * slackA / slack; right.h -= overlap * slackB / slack; }
    }

    /** Whole-dp gap range for the role and axis that keeps keys inside the board and labels readable. */
    int[] spacingRange(String role, String axis) {
        // Role "all" covers every node. The lower bound is the smallest gap that keeps each key
        // inside the board, and the upper bound the largest that keeps the label floor. Example:
        // w0 100 px at density 2 with the centre 40 px from an edge gives a minimum of 10 dp; minW
        // 40 px gives a maximum of 30 dp.
        boolean horizontal = axis.equals("gapX"); int count = 0;
        float minimum = -Float.MAX_VALUE; float maximum = Float.MAX_VALUE;
        for (Node node : nodes) {
            if (!role.equals("all") && !role.equals(node.role)) continue; count++;
            float original = horizontal ? node.w0 : node.h0; float minSize = horizontal ? node.minW : node.minH;
            float extent = horizontal ? getWidth() : getHeight();
            float measuredCenter = horizontal ? node.cx : node.cy;
            minimum = Math.max(minimum, (original - Math.min(measuredCenter, extent - measuredCenter) * 2f) / dp(1));
            // Never offer a delta that would force the key below the size required by its label.
            maximum = Math.min(maximum, (original - minSize) / dp(1));
        }
        // No key in the role gives the range 0 to 0.
        if (count == 0) return new int[] { 0, 0 };
        for (int left = 0; left < nodes.size(); left++) for (int right = left + 1; right < nodes.size(); right++) {
            Node a = nodes.get(left); Node b = nodes.get(right);
            int involved = (role.equals("all") || role.equals(a.role) ? 1 : 0) + (role.equals("all") || role.equals(b.role) ? 1 : 0);
            if (involved == 0) continue;
            // Only pairs that overlap on the other axis, within half a dp, can collide on this
            // one.
            float distance = horizontal ? Math.abs(a.cy - b.cy) : Math.abs(a.cx - b.cx);
            if (distance >= (horizontal ? (a.h + b.h) / 2f : (a.w + b.w) / 2f) + dp(0.5f)) continue;
            float primary = horizontal ? Math.abs(a.cx - b.cx) : Math.abs(a.cy - b.cy);
            float baseA = (role.equals("all") || role.equals(a.role)) ? (horizontal ? a.w0 : a.h0) : (horizontal ? a.w : a.h);
            float baseB = (role.equals("all") || role.equals(b.role)) ? (horizontal ? b.w0 : b.h0) : (horizontal ? b.w : b.h);
            // Overlapping neighbours also bound the gap from below.
            float widthLimit = (baseA + baseB - (primary - clearance()) * 2f) / involved / dp(1); minimum = Math.max(minimum, widthLimit);
        }
        // The 0.001 tolerance stops float noise from moving a bound: 5.0004 becomes 5, not 6.
        int minimumDp = (int) Math.ceil(minimum - 0.001f);
        int maximumDp = (int) Math.floor(maximum + 0.001f);
        // Keep the lower bound from passing the upper one.
        return new int[] { Math.min(minimumDp, maximumDp), maximumDp };
    }

    void saveSpacing(String profileName, String role, String axis, int value) {
        // Values are clamped to -10..10 before saving; spacingSignature depends on that range.
        KeyboardGeometry.save(prefs, profileName, role, axis, Math.max(-10, Math.min(10, value)));
    }

    /**
     * Walks up the parents; a key removed from this board has none that match.
     */
    private boolean isDescendant(View child) {
        for (ViewParent parent = child == null ? null : child.getParent(); parent != null; parent = parent.getParent())
            if (parent == this) return true;
        return false;
    }
    /**
     * The key's current rectangle in board coordinates, written into output, or null once the key
     * has left this board. Callers pass tempBounds, so each result must be used before the next
     * call.
     */
    private Rect bounds(GlassKey key, Rect output) {
        if (!isDescendant(key)) return null; output.set(0, 0, key.getWidth(), key.getHeight()); offsetDescendantRectToMyCoords(key, output); return output;
    }
    /**
     * Allocates a new Rect, so the result can be kept.
     */
    Rect bounds(GlassKey key) { return bounds(key, new Rect()); }

    /**
     * Builds an event that holds only the pointers owned by key, or returns null when it owns
     * none. Coordinates go to screen space for obtain and are shifted back, so the clone is in
     * board coordinates. If the acting pointer is not in the subset, the key sees a MOVE; if it is
     * the only pointer, a plain DOWN or UP; otherwise POINTER_DOWN or POINTER_UP at its new index.
     */
    private MotionEvent splitEvent(MotionEvent event, GlassKey key) {
        int total = event.getPointerCount(); int count = 0;
        for (int index = 0; index < total; index++) if (touches.get(event.getPointerId(index)) == key) count++;
        if (count == 0) return null;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        float offsetX = event.getRawX() - event.getX(); float offsetY = event.getRawY() - event.getY();
        int actionIndex = event.getActionIndex(); int splitAction = -1; int write = 0;
        for (int index = 0; index < total; index++) {
            if (touches.get(event.getPointerId(index)) != key) continue;
            properties[write] = new MotionEvent.PointerProperties();
            coordinates[write] = new MotionEvent.PointerCoords();
            event.getPointerProperties(index, properties[write]);
            event.getPointerCoords(index, coordinates[write]);
            coordinates[write].x += offsetX; coordinates[write].y += offsetY;
            if (index == actionIndex) splitAction = write; write++;
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN))
            action = splitAction < 0 ? MotionEvent.ACTION_MOVE : count == 1 ? MotionEvent.ACTION_DOWN
                    : splitAction << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_DOWN;
        else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
            action = splitAction < 0 ? MotionEvent.ACTION_MOVE : count == 1 ? MotionEvent.ACTION_UP
                    : splitAction << MotionEvent.ACTION_POINTER_INDEX_SHIFT | MotionEvent.ACTION_POINTER_UP;
        MotionEvent clone = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action,
                count, properties, coordinates, event.getMetaState(), event.getButtonState(), event.getXPrecision(),
                event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
        clone.offsetLocation(-offsetX, -offsetY); return clone;
    }

    /**
     * Drops every in-flight touch and glide so the next gesture starts clean.
     */
    private void clearTransientState() {
        removeCallbacks(fadeTrailTask); touches.clear(); gliding = glideCandidate = false;
        glidePointer = -1; glideKey = null; trailSize = 0; trailAlpha = 1f;
    }

    @Override public void removeAllViews() {
        // Also drops the cached solve, since the old keys are gone.
        clearTransientState(); nodes.clear(); cachedNodes = null; cachedLetterWidth = 0; super.removeAllViews();
    }

    @Override protected void onDetachedFromWindow() { clearTransientState(); super.onDetachedFromWindow(); }
    /**
     * Keys on the tag's lowercase letter, using exact centres in board coordinates; a later node
     * with the same tag overwrites an earlier one.
     */
    Map<Character, float[]> letterCentres() {
        Map<Character, float[]> centres = new HashMap<>();
        for (Node node : nodes) if (node.lowerLetter) {
            Rect bounds = bounds(node.key, tempBounds); if (bounds != null)
                centres.put(((String) node.key.getTag()).charAt(0), new float[]{bounds.exactCenterX(), bounds.exactCenterY()});
        }
        return centres;
    }

    /**
     * Measured lazily, so it is valid before the first solve has run.
     */
    float letterWidth() { if (cachedLetterWidth > 0f) return cachedLetterWidth; refreshLetterWidth(); return cachedLetterWidth; }
    /**
     * Skips a point once the array is full or when it lies within 2 dp of the last stored point;
     * at density 3, moves under 6 px are dropped.
     */
    private void addTrail(float x, float y) {
        if (trailSize + 2 > trail.length) return;
        if (trailSize >= 2) {
            float dx = x - trail[trailSize - 2]; float dy = y - trail[trailSize - 1];
            float minimum = dp(2); if (dx * dx + dy * dy < minimum * minimum) return;
        }
        trail[trailSize++] = x; trail[trailSize++] = y;
    }

    /**
     * For GlideHandGesture, which holds the key events itself while it decides: deferred is true
     * there, and since no key holds a touch then, the glide's CANCEL to pressed keys reaches none.
     */
    boolean trackGlide(MotionEvent event, boolean deferred) { return trackGlide(event); }

    /**
     * True while a drag from a lowercase letter may still become a glide.
     */
    boolean hasGlideCandidate() { return glideCandidate; }

    /**
     * Adds to travel only when a previous point existed and the new point was stored.
     */
    private void addGlidePoint(float x, float y) {
        int stored = trailSize;
        addTrail(x, y);
        if (stored >= 2 && trailSize > stored) { float dx = x - trail[stored - 2]; float dy = y - trail[stored - 1]; glideTravel += (float) Math.sqrt(dx * dx + dy * dy); }
    }

    /**
     * Returns true when the glide consumes the event and keys must not see it. A DOWN resets
     * everything and starts a candidate on a lowercase letter key. A glide starts on a MOVE once
     * the first real move came within 180 ms, travel reaches 0.9 letter widths and the finger is
     * outside the origin key.
     */
    private boolean trackGlide(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(fadeTrailTask); gliding = false; trailSize = 0; trailAlpha = 1f;
            glidePointer = -1; glideCandidate = false; glideKey = null;
            if (glide == null || !glide.enabled()) return false;
            GlassKey key = touchTarget(event.getX(), event.getY());
            if (key != null && isLowerLetterTag(key.getTag())) {
                glideCandidate = true; glideKey = key; glidePointer = event.getPointerId(0);
                glideStartX = event.getX(); glideStartY = event.getY(); glideTravel = 0;
                glideDown = event.getEventTime(); glideMoved = 0; addTrail(event.getX(), event.getY());
            }
            // A DOWN always passes through, so the key is pressed normally until a glide starts.
            return false;
        }
        if (!glideCandidate) return false;
        // A second finger ends a running glide and is consumed; otherwise it only drops the
        // candidate so both fingers type normally.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            if (gliding) {
                gliding = false; trailSize = 0; invalidate(); glide.abandon(); glideCandidate = false; return true;
            }
            glideCandidate = false; return false;
        }
        int index = event.findPointerIndex(glidePointer);
        // Events without the tracked pointer keep the current result.
        if (index < 0) return gliding;
        float radius = letterWidth();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int history = 0; history < event.getHistorySize(); history++) {
                float x = event.getHistoricalX(index, history); float y = event.getHistoricalY(index, history);
                // Travel is measured from the last stored point, and counts only points that
                // addTrail stores; it drops points under 2dp from it.
                addGlidePoint(x, y);
            }
            float x = event.getX(index); float y = event.getY(index);
            addGlidePoint(x, y);
            if (glideMoved == 0) {
                float dx = x - glideStartX; float dy = y - glideStartY;
                float threshold = 0.25f * radius;
                if (dx * dx + dy * dy > threshold * threshold) glideMoved = event.getEventTime();
            }
            if (!gliding) {
                if (glideMoved == 0) return false;
                // A finger that rests longer than 180 ms before moving is a key hold, so glide is
                // ruled out for this gesture.
                if (glideMoved - glideDown > GLIDE_START_MS) { glideCandidate = false; trailSize = 0; return false; }
                Rect origin = glideKey == null ? null : bounds(glideKey, tempBounds);
                // A missing origin rectangle counts as having left the key.
                boolean leftOrigin = origin == null || x < origin.left - GLIDE_EXIT * radius || x > origin.right + GLIDE_EXIT * radius
                        || y < origin.top - GLIDE_EXIT * radius || y > origin.bottom + GLIDE_EXIT * radius;
                if (glideTravel < GLIDE_TRAVEL * radius || !leftOrigin) return false;
                gliding = true;
                // Each pressed key gets a CANCEL in its own coordinates, so no key commits its
                // press once the glide starts.
                MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                for (int pointer = 0; pointer < touches.size(); pointer++) { GlassKey key = touches.valueAt(pointer); Rect bounds = bounds(key, tempBounds); if (bounds == null) continue; MotionEvent copy = MotionEvent.obtain(cancel); copy.offsetLocation(-bounds.left, -bounds.top); key.dispatchTouchEvent(copy); copy.recycle(); }
                cancel.recycle(); touches.clear(); glide.begin(String.valueOf(glideKey == null ? "" : glideKey.getTag()));
            }
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == glidePointer)) {
            boolean active = gliding; gliding = glideCandidate = false;
            // The last point is appended, and finish gets a copy, so the fade can keep drawing and
            // clearing the shared array.
            if (active) { addTrail(event.getX(index), event.getY(index)); glide.finish(Arrays.copyOf(trail, trailSize), letterCentres(), radius); fadeTrail(); return true; }
            // A candidate that never became a glide returns false, so the key still receives its
            // UP.
            trailSize = 0; return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            boolean active = gliding; gliding = glideCandidate = false; trailSize = 0; invalidate(); if (active) glide.abandon(); return active;
        }
        return gliding;
    }

    private void fadeTrail() { removeCallbacks(fadeTrailTask); fadeStarted = SystemClock.uptimeMillis(); postOnAnimation(fadeTrailTask); }
    /**
     * Draws after the children so the trail lies on top. It needs at least two points and shows
     * only while gliding or fading. Example: with 5 points the newest segment has age 0.8, so
     * alpha is 217 and width 5.3 dp.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas); if (trailSize < 4 || !gliding && trailAlpha >= 1f) return;
        trailPaint.setStyle(Paint.Style.STROKE); trailPaint.setStrokeCap(Paint.Cap.ROUND); trailPaint.setStrokeJoin(Paint.Join.ROUND);
        int points = trailSize / 2;
        for (int point = 1; point < points; point++) {
            float age = point / (float) points;
            trailPaint.setColor(trailColor);
            trailPaint.setAlpha(Math.round(255 * trailAlpha * (0.25f + 0.75f * age)));
            trailPaint.setStrokeWidth(dp(2.5f + 3.5f * age));
            canvas.drawLine(trail[point * 2 - 2], trail[point * 2 - 1], trail[point * 2], trail[point * 2 + 1], trailPaint);
        }
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A set hand gesture decides every touch itself; otherwise glide is tried before keys.
        if (hands != null) return hands.touch(event);
        if (trackGlide(event)) return true;
        return dispatchKeyTouch(event);
    }

    // Returns the key under the point; on letter profiles a miss falls back to the nearest letter key.
    GlassKey touchTarget(float x, float y) {
        // Tests the integer pixel under the point against each placed key.
        int physicalX = (int) x; int physicalY = (int) y;
        for (Node node : nodes) { Rect bounds = bounds(node.key, tempBounds); if (bounds != null && bounds.contains(physicalX, physicalY)) return node.key; }
        // Pick the letter whose widened ellipse is closest, measured in key half-sizes.
        if (!(profile.endsWith("-full") || profile.equals("english") || profile.startsWith("double-"))) return null;
        // Offsets are scaled by half the key size and kept within 1.35 and 1.30; the lowest sum of
        // squares wins. Example: a 40 × 60 px key centred at (100, 100) and a touch at (125, 100)
        // give xi 1.25 and score 1.5625.
        GlassKey best = null; float bestScore = Float.MAX_VALUE;
        for (Node node : nodes) {
            if (!node.alphaTag) continue; Rect bounds = bounds(node.key, tempBounds); if (bounds == null) continue;
            float rx = Math.max(1, bounds.width() / 2f); float ry = Math.max(1, bounds.height() / 2f);
            float xi = (x - bounds.exactCenterX()) / rx; float yi = (y - bounds.exactCenterY()) / ry;
            if (Math.abs(xi) > 1.35f || Math.abs(yi) > 1.30f) continue;
            float score = xi * xi + yi * yi; if (score < bestScore) { bestScore = score; best = node.key; }
        }
        return best;
    }

    /**
     * Each pointer is captured by the key under it at its DOWN, and every later event is offset
     * into that key's coordinates, even if the finger slides off. With no collected keys, the
     * normal ViewGroup dispatch is used.
     */
    boolean dispatchKeyTouch(MotionEvent event) {
        if (nodes.isEmpty()) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked(); int index = event.getActionIndex(); boolean handled = false;
        if (action == MotionEvent.ACTION_DOWN) {
            touches.clear(); passthrough = true;
            passthrough = touchTarget(event.getX(), event.getY()) == null;
        }
        if (passthrough) return super.dispatchTouchEvent(event);
        // A new pointer over no key is not tracked, and its events reach no key.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) { GlassKey key = touchTarget(event.getX(index), event.getY(index)); if (key != null) touches.put(event.getPointerId(index), key); }
        // A single pointer owned by a single key gets a plain offset copy instead of a split
        // event.
        if (touches.size() == 1 && event.getPointerCount() == 1) {
            GlassKey key = touches.valueAt(0);
            if (touches.keyAt(0) == event.getPointerId(0)) {
                Rect bounds = bounds(key, tempBounds);
                if (bounds != null) {
                    MotionEvent copy = MotionEvent.obtain(event); copy.offsetLocation(-bounds.left, -bounds.top);
                    key.dispatchTouchEvent(copy); copy.recycle(); handled = true;
                }
            }
        } else for (int touch = 0; touch < touches.size(); touch++) {
            // A key with two pointers gets one split event holding both, not one per pointer.
            GlassKey key = touches.valueAt(touch); boolean first = true; for (int earlier = 0; earlier < touch; earlier++) if (touches.valueAt(earlier) == key) { first = false; break; }
            if (!first) continue;
            Rect bounds = bounds(key, tempBounds); if (bounds == null) continue;
            MotionEvent copy = splitEvent(event, key); if (copy == null) continue;
            copy.offsetLocation(-bounds.left, -bounds.top); key.dispatchTouchEvent(copy); copy.recycle(); handled = true;
        }
        // The pointer is removed only after dispatch, so its key still receives the UP.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) touches.remove(event.getPointerId(index));
        if (action == MotionEvent.ACTION_CANCEL) touches.clear();
        return handled;
    }
    /**
     * 1 px, shared by the overlap solver and spacingRange.
     */
    private float clearance() { return 1f; }

    // Per-key measurements and solved size for one geometry pass.
    private static final class Node {
        /**
         * base and cx/cy are in board coordinates; w0/h0 are the base size, w/h the solved size,
         * and minW/minH the label floor.
         */
        GlassKey key; String role; RectF base; float cx; float cy;
        float w0, h0, w, h, minW, minH; boolean lowerLetter, alphaTag;
        /**
         * Inputs snapshotted at collection for reuseGeometry's comparison.
         */
        RectF inputBounds; String inputText; float inputSize; Typeface inputTypeface;
        int parentX, parentY;
        Node(GlassKey key, RectF base, int parentX, int parentY) {
            this.key = key; this.base = base; inputBounds = new RectF(base);
            inputText = key.getText().toString();
            // Prefers the stored original text size, so a label shrunk by a solve does not look
            // like a change on the next pass.
            inputSize = key.geometryTextSize == 0f ? key.getTextSize() : key.geometryTextSize;
            inputTypeface = key.getTypeface(); this.parentX = parentX; this.parentY = parentY;
            cx = base.centerX(); cy = base.centerY(); Object tag = key.getTag();
            lowerLetter = isLowerLetterTag(tag); alphaTag = isAlphaTag(tag);
        }
    }
}
