/*
 * Lays out one row of keys whose margins become part of each key's slot, with an optional pinned
 * mode that gives the first and last keys a fixed side width. Measuring records every child's slot
 * width and height, and layout places keys left to right from those recorded sizes. When gap is
 * set, layout finds the key edge nearest the gap's centre and maps keys on each side into the
 * space left or right of the gap, re-measuring any key whose width changes. Each placed key is
 * also reported to GeometryBoard.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class KeyRowLayout extends LinearLayout {
    private int sideExtraGap;
    private boolean pinnedSides;
    private int[] slotWidths;
    private int[] slotHeights;
    /** A span the keys leave free, those before its split on its left and the rest on its right. */
    final Rect gap = new Rect();

    /**
     * Only takes effect when the row has more than two children and an exact width.
     */
    void pinQwertySides() {
        pinnedSides = true;
    }

    KeyRowLayout(Context context) {
        super(context);
        setMotionEventSplittingEnabled(true);
        // Keeps key backgrounds and children drawable beyond the row's bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Params must be LinearLayout.LayoutParams or the cast throws.
        LayoutParams keyParams = (LayoutParams) params;
        // The margins are turned into background insets and padding, so the key fills its whole
        // slot while its drawn body and content stay inset by the margin.
        GeometryBoard.insets(child,
                keyParams.leftMargin,
                0,
                keyParams.rightMargin,
                keyParams.bottomMargin);
        child.setBackground(new InsetDrawable(child.getBackground(),
                keyParams.leftMargin,
                0,
                keyParams.rightMargin,
                keyParams.bottomMargin));
        child.setPadding(keyParams.leftMargin,
                0,
                keyParams.rightMargin,
                keyParams.bottomMargin);
        super.addView(child, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sideExtraGap = 0;
        // Pinned rows: first and last keys get a fixed side width, the keys
        // between share the remaining space.
        if (pinnedSides && getChildCount() > 2
                && MeasureSpec.getMode(widthMeasureSpec)
                        == MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int availableWidth = width - getPaddingLeft()
                    - getPaddingRight();
            float density = getResources().getDisplayMetrics().density;
            int keyGap = Math.round(3f * density);
            int columns = getChildCount() - 2;
            int sideWidth;
            // Six letter columns get their own side formula plus an extra gap after the first and
            // before the last key; at density 2 and 1000 available pixels, standardSide is 32,
            // desiredStride round(32 + 936/9 - 12) = 124, desiredSide 124 + 18 = 142, and
            // sideExtraGap 6.
            if (columns == 6) {
                int standardSide = Math.round(16f * density);
                int desiredStride = Math.round(standardSide
                        + (availableWidth - standardSide * 2) / 9f
                        - density * 6f);
                int desiredSide = desiredStride + keyGap * 3;
                sideWidth = Math.max(0,
                        Math.min(availableWidth / 2, desiredSide));
                sideExtraGap = Math.round(3f * density);
            } else {
                // For example, density 2 and 1000 available pixels give round(880 * 1.15 / 9.3) =
                // 109, plus 18, for a side width of 127.
                int desiredSide = Math.round(
                        (availableWidth - keyGap * 20) * 1.15f / 9.3f)
                        + keyGap * 3;
                sideWidth = Math.max(0,
                        Math.min(availableWidth / 2, desiredSide));
            }
            // With the six-column numbers above, letterSpace is 1000 - 284 - 12 = 704.
            int letterSpace = Math.max(0,
                    availableWidth
                            - sideWidth * 2
                            - sideExtraGap * 2);
            int left = 0;
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams keyParams =
                        (LayoutParams) child.getLayoutParams();
                int childLeft = left;
                int childWidth;
                if (i == 0 || i == getChildCount() - 1) {
                    childWidth = sideWidth;
                } else {
                    // Letter widths come from rounded cumulative positions, so they add up exactly
                    // to letterSpace: 100 pixels over six columns gives right edges 17, 33, 50,
                    // 67, 83, 100 and widths 17, 16, 17, 17, 16, 17.
                    int right = Math.round((float) (letterSpace * i)
                            / columns);
                    childWidth = right - left;
                    childLeft = left;
                    left = right;
                }
                // The bottom margin is added to the height, since it is drawn as a background
                // inset inside the key.
                int childHeight = keyParams.height + keyParams.bottomMargin;
                child.measure(
                        MeasureSpec.makeMeasureSpec(childWidth,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight,
                                MeasureSpec.EXACTLY));
                maxHeight = Math.max(maxHeight, childHeight);
                // After the first side key, left stays 0, so letter positions are counted from the
                // start of letterSpace.
                left = i == 0 ? left : childLeft + childWidth;
            }
            setMeasuredDimension(width,
                    resolveSize(maxHeight + getPaddingTop()
                            + getPaddingBottom(), heightMeasureSpec));
            rememberSlots();
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams keyParams =
                    (LayoutParams) child.getLayoutParams();
            // LinearLayout measured children without their margins; re-measuring with them added
            // makes the margins part of each key's slot.
            child.measure(
                    MeasureSpec.makeMeasureSpec(child.getMeasuredWidth()
                            + keyParams.leftMargin
                            + keyParams.rightMargin,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getMeasuredHeight()
                            + keyParams.bottomMargin,
                            MeasureSpec.EXACTLY));
        }
        rememberSlots();
    }

    /**
     * Keeps the measured slot sizes apart from the views, so layout uses the original widths even
     * after it re-measures keys to a lane width.
     */
    private void rememberSlots() {
        slotWidths = new int[getChildCount()];
        slotHeights = new int[getChildCount()];
        for (int i = 0; i < getChildCount(); i++) {
            slotWidths[i] = getChildAt(i).getMeasuredWidth();
            slotHeights[i] = getChildAt(i).getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed,
                            int left,
                            int top,
                            int right,
                            int bottom) {
        int childLeft = getPaddingLeft();
        int count = getChildCount();
        // With a gap, the key edge nearest its centre splits the row; each side is scaled into
        // its lane.
        int split = -1;
        for (int i = 0, edge = childLeft; !gap.isEmpty() && slotWidths != null && i < count - 1; i++) {
            // Edges are key right edges, counting the extra gap after the first key, which
            // onLayout adds before the second key.
            edge += slotWidths[i] + (i == 1 ? sideExtraGap : 0);
            if (split < 0 || Math.abs(edge - gap.centerX()) < Math.abs(split - gap.centerX())) split = edge;
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            // Mirrors the pinned measurement, which left room for an extra gap before the last
            // key.
            if (sideExtraGap > 0 && i == count - 1)
                childLeft += sideExtraGap;
            int width = slotWidths != null && i < slotWidths.length
                    ? slotWidths[i]
                    : child.getMeasuredWidth();
            int height = slotHeights != null && i < slotHeights.length
                    ? slotHeights[i]
                    : child.getMeasuredHeight();
            // A key falls before the split when its centre lies left of the split.
            boolean before = childLeft + width / 2 < split;
            int keyLeft = lane(childLeft, split, before), keyRight = lane(childLeft + width, split, before);
            // Layout re-measures only keys whose lane width differs from their slot.
            if (keyRight - keyLeft != width) child.measure(MeasureSpec.makeMeasureSpec(keyRight - keyLeft,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            GeometryBoard.slot(child, keyLeft,
                    getPaddingTop(),
                    keyRight,
                    getPaddingTop() + height);
            child.layout(keyLeft,
                    getPaddingTop(),
                    keyRight,
                    getPaddingTop() + height);
            childLeft += width;
            if (sideExtraGap > 0 && i == 0)
                childLeft += sideExtraGap;
        }
    }

    /** Where x lands in its lane, for a key before the split or after it; unchanged without one. */
    private int lane(int x, int split, boolean before) {
        if (split < 0) return x;
        // Width 1000, gap 400 to 600 and split 500 map x 250 to round(250 * 400 / 500) = 200, and
        // x 750 to 600 + round(250 * 400 / 500) = 800.
        if (before) return Math.round(x * (float) gap.left / split);
        return gap.right + Math.round((x - split) * (float) (getWidth() - gap.right) / (getWidth() - split));
    }
}
