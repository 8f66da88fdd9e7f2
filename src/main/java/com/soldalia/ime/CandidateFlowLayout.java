/*
 * Measures and places candidate views left to right in rows, starting a new row when the next
 * child would overflow the inner width. onMeasure and onLayout repeat the same wrapping walk over
 * visible children, so the rows chosen at layout match the height measured. Gone children take no
 * space.
 */
package com.soldalia.ime;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Lays out candidates in rows, wrapping to a new row when one is full. */
final class CandidateFlowLayout extends LinearLayout {
    CandidateFlowLayout(Context context) { super(context); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // At least 1, so children are never measured against zero or a negative width.
        int innerWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            // A fixed width is clamped to the inner width and measured exactly; wrap or match
            // widths may use up to the whole inner width.
            int childWidth = p.width >= 0 ? Math.min(innerWidth, p.width) : innerWidth;
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth,
                            p.width >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Math.max(0, p.height),
                            p.height >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
            // The x > 0 test puts a child that is wider than a row alone on its own row instead of
            // on an empty one.
            if (x > 0 && x + child.getMeasuredWidth() > innerWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is every finished row plus the last row's height plus vertical padding; rows are
        // counted from 0 here and the top padding is added at the end.
        setMeasuredDimension(
                resolveSize(width, widthSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Uses the same wrap test and the measured sizes from onMeasure, so both passes must
            // keep the same rule.
            if (x > 0 && x + w > width) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y,
                    getPaddingLeft() + x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
