/*
 * Lays children out on a grid of equal-width columns, five unless given otherwise, and rows of
 * cellHeight plus gap. Each child's Cell gives its start column and row and how many of each it
 * spans. Children must carry Cell params, since measure and layout cast to it. Every added child
 * gets the gap as padding and background inset.
 */
package com.soldalia.ime;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;

final class FiveColumnLayout extends ViewGroup {
    /**
     * Column, row and span counts in grid units; the superclass size is set to 0 by 0, and
     * measuring and layout use only these fields.
     */
    static final class Cell extends LayoutParams {
        final int column;
        final int row;
        final int columns;
        final int rows;

        Cell(int column, int row, int columns, int rows) {
            super(0, 0);
            this.column = column;
            this.row = row;
            this.columns = columns;
            this.rows = rows;
        }
    }

    private final int cellHeight;
    private final int gap;
    private final int columnCount;

    FiveColumnLayout(Context context, int cellHeight, int gap) {
        this(context, cellHeight, gap, 5);
    }

    FiveColumnLayout(Context context, int cellHeight, int gap, int columnCount) {
        super(context);
        this.cellHeight = cellHeight;
        this.gap = gap;
        this.columnCount = columnCount;
        // Lets simultaneous touches reach different children. Turning off clipping lets children
        // draw past their own bounds.
        setMotionEventSplittingEnabled(true);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public void addView(View child, LayoutParams lp) {
        GeometryBoard.insets(child,
                gap / 2, 0, gap - gap / 2, gap);
        // Split the gap around each child: half on each side, full gap below.
        child.setBackground(new InsetDrawable(child.getBackground(),
                gap / 2, 0, gap - gap / 2, gap));
        // For an odd gap such as 5, the left side gets 2 and the right 3, so neighbouring halves
        // add up to one full gap.
        child.setPadding(gap / 2, 0, gap - gap / 2, gap);
        super.addView(child, lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final Cell lp = (Cell) child.getLayoutParams();
            // Integer division on column boundaries makes spans tile without holes. Width 1000
            // places column 1 span 2 from 200 to 600, and width 1001 makes the last column run
            // from 800 to 1001.
            final int left = lp.column * width / columnCount;
            final int right = (lp.column + lp.columns) * width / columnCount;
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, right - left), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((cellHeight + gap) * lp.rows, MeasureSpec.EXACTLY));
        }
        // Asks for four rows of height, e.g. cellHeight 100 and gap 10 give 440, subject to the
        // parent's spec.
        setMeasuredDimension(width, resolveSize((cellHeight + gap) * 4, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final Cell lp = (Cell) child.getLayoutParams();
            final int l = lp.column * width / columnCount;
            // Row 2 with cellHeight 100 and gap 10 starts at 220, and a two-row span ends at 440.
            final int t = lp.row * (cellHeight + gap);
            // Gives the same boundary as the right edge in onMeasure, so measured and laid-out
            // widths agree.
            final int r = l + (lp.column + lp.columns) * width / columnCount
                    - lp.column * width / columnCount;
            final int b = t + (cellHeight + gap) * lp.rows;
            GeometryBoard.slot(child, l, t, r, b);
            child.layout(l, t, r, b);
        }
    }
}
