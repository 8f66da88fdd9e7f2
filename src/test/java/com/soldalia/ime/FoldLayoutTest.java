/*
 * Checks where keys sit beside a hinge, on a landscape phone and on a wide screen, at fixed
 * Robolectric qualifiers. Tests pass FoldKeyboardWindow (host.ime.fold) a WindowLayoutInfo holding
 * a separating hinge, flush, and measure the keys. across() tells whether any key's horizontal
 * extent overlaps a span of window pixels; keys() gathers the GlassKey views by walking
 * KeyRowLayout rows from the "q" key's grandparent. FoldKeyboardWindow.thumbGap computes the
 * wide-screen gap the keys must leave empty.
 */
package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The key rows beside a hinge and on a wide screen, as FoldKeyboardWindow reports them. */
@RunWith(RobolectricTestRunner.class)
public class FoldLayoutTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0);

    /**
     * 411dp at xxhdpi (3x) is 1233 px wide, so a hinge from 606 to 626 px sits in the middle.
     */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test public void aSeparatingHingeKeepsTheKeysToOnePane() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        assertFalse(host.ime.fold.reportsFold());
        // Before any fold is reported, the phone layout has keys over the middle span.
        assertTrue("the phone layout spans the middle", across(host, 606, 626));
        // A vertical separating hinge down the full height, 891dp times 3 = 2673 px.
        host.ime.fold.accept(new WindowLayoutInfo(Collections.singletonList(hinge(
                FoldingFeature.Orientation.VERTICAL, new Rect(606, 0, 626, 2673)))));
        host.flush();
        assertTrue(host.ime.fold.reportsFold());
        assertFalse("a key lies across the hinge", across(host, 606, 626));
        // One-hand mode on the right keeps the keys to the right pane, across its width.
        prefs.edit().putString("oneHandMode", "right").apply();
        host.start();
        // With one-hand mode set to right, no key may overlap 0 to 626, so every key lies right of
        // the hinge.
        assertFalse("a key lies left of the hinge", across(host, 0, 626));
        int[] at = new int[2];
        host.find("q").getLocationInWindow(at);
        // q must start within 30 px of the hinge, so the keys begin at the right pane's left edge.
        assertTrue("the keys leave the right pane's left part empty", at[0] < 626 + 30);

        // A horizontal hinge 200dp above the keyboard's bottom: four rows, the strip and the
        // footer fit below it.
        host.input.getLocationInWindow(at);
        int bottom = at[1] + host.input.getHeight();
        // The hinge lies 600 to 620 px above the keyboard's bottom, which is 200dp at 3x.
        host.ime.fold.accept(new WindowLayoutInfo(Collections.singletonList(hinge(
                FoldingFeature.Orientation.HORIZONTAL, new Rect(0, bottom - 620, 1233, bottom - 600)))));
        host.flush();
        // 200dp minus 84dp for the strip and footer leaves 116dp over four rows, or 29dp per row.
        // At 3x that is 87 px, allowing 3 px either way.
        assertEquals(3 * (200 - 84) / 4, host.find("q").getHeight(), 3);
    }

    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    @Test public void aPhoneInLandscapeHasCompactRows() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        // A landscape phone row is three quarters of 46dp, 34.5dp, or 103.5 px at 3x, allowing 3
        // px either way.
        assertEquals(3 * 46 * 3 / 4f, host.find("q").getHeight(), 3);
    }

    /**
     * Builds a hinge that is always separating and occludes nothing, with the given orientation
     * and bounds.
     */
    private static FoldingFeature hinge(FoldingFeature.Orientation orientation, Rect bounds) {
        return new FoldingFeature() {
            @Override public boolean isSeparating() { return true; }
            @Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
            @Override public Orientation getOrientation() { return orientation; }
            @Override public Rect getBounds() { return bounds; }
        };
    }

    /**
     * At mdpi 1dp is 1 px, so the screen and gap are the same in dp and pixels.
     */
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    @Test public void aWideScreenLeavesTheThumbGap() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        Rect gap = new Rect();
        FoldKeyboardWindow.thumbGap(1280, 800, 1f, 4, 0, 0, 0, gap);
        assertFalse(gap.isEmpty());
        // The span is inset 4 px on each side, so a key that only touches the gap's edge does not
        // count.
        assertFalse("a key lies in the gap " + gap, across(host, gap.left + 4, gap.right - 4));
        // One-hand mode on the left: the gap is the one for the keys' narrower span.
        prefs.edit().putString("oneHandMode", "left").apply();
        host.start();
        View row = (View) host.find("q").getParent();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The gap is recomputed for the narrower row and shifted by the row's window x, since
        // thumbGap returns it relative to the width it was given.
        FoldKeyboardWindow.thumbGap(row.getWidth(), 800, 1f, 4, 0, 0, 0, gap);
        assertFalse(gap.isEmpty());
        assertFalse("a key lies in the gap " + gap, across(host, at[0] + gap.left + 4, at[0] + gap.right - 4));
        // Every key must stay wider than 40 px after the gap is cut from the narrower one-hand
        // row.
        assertTrue("a lane is squeezed", narrowest(host) > 40);
    }

    /** The width of the narrowest key in the rows, in pixels. */
    private static int narrowest(KeyboardHost host) {
        // With no keys this gives 0, which fails the width check.
        return keys(host).stream().mapToInt(View::getWidth).min().orElse(0);
    }

    private static List<View> keys(KeyboardHost host) {
        List<View> keys = new ArrayList<>();
        // The grandparent of "q" holds the rows, and collect descends into nested KeyRowLayout
        // groups.
        collect(host.find("q").getParent().getParent(), keys);
        return keys;
    }

    /** Whether a key in the rows reaches into the span, in window pixels. */
    private static boolean across(KeyboardHost host, int left, int right) {
        int[] at = new int[2];
        for (View key : keys(host)) {
            key.getLocationInWindow(at);
            // Strict comparisons mean a key ending exactly at left, or starting exactly at right,
            // does not overlap.
            if (at[0] < right && at[0] + key.getWidth() > left) return true;
        }
        return false;
    }

    private static void collect(Object parent, List<View> keys) {
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Children that are neither keys nor rows are skipped without being searched.
            if (child instanceof GlassKey) keys.add(child);
            else if (child instanceof KeyRowLayout) collect(child, keys);
        }
    }
}
