package com.soldalia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The key rows beside a hinge and on a wide screen, as FoldKeyboardWindow reports them. */
@RunWith(RobolectricTestRunner.class)
public class FoldLayoutTest {

    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test public void aSeparatingHingeKeepsTheKeysToOnePane() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        assertFalse(host.ime.fold.reportsFold());
        assertTrue("the phone layout spans the middle", across(host, 606, 626));
        host.ime.fold.accept(new WindowLayoutInfo(Collections.singletonList(hinge(
                FoldingFeature.Orientation.VERTICAL, new Rect(606, 0, 626, 2673)))));
        host.flush();
        assertTrue(host.ime.fold.reportsFold());
        assertFalse("a key lies across the hinge", across(host, 606, 626));

        // A horizontal hinge 200dp above the keyboard's bottom: four rows, the strip and the
        // footer fit below it.
        int[] at = new int[2];
        host.input.getLocationInWindow(at);
        int bottom = at[1] + host.input.getHeight();
        host.ime.fold.accept(new WindowLayoutInfo(Collections.singletonList(hinge(
                FoldingFeature.Orientation.HORIZONTAL, new Rect(0, bottom - 620, 1233, bottom - 600)))));
        host.flush();
        assertEquals(3 * (200 - 84) / 4, host.find("q").getHeight(), 3);
    }

    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    @Test public void aPhoneInLandscapeHasCompactRows() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        assertEquals(3 * 46 * 3 / 4f, host.find("q").getHeight(), 3);
    }

    private static FoldingFeature hinge(FoldingFeature.Orientation orientation, Rect bounds) {
        return new FoldingFeature() {
            @Override public boolean isSeparating() { return true; }
            @Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
            @Override public Orientation getOrientation() { return orientation; }
            @Override public Rect getBounds() { return bounds; }
        };
    }

    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    @Test public void aWideScreenLeavesTheThumbGap() {
        KeyboardHost host = KeyboardHost.on("simplified-full").attach();
        Rect gap = new Rect();
        FoldKeyboardWindow.thumbGap(1280, 800, 1f, 4, 0, 0, 0, gap);
        assertFalse(gap.isEmpty());
        assertFalse("a key lies in the gap " + gap, across(host, gap.left + 4, gap.right - 4));
    }

    /** Whether a key in the rows reaches into the span, in window pixels. */
    private static boolean across(KeyboardHost host, int left, int right) {
        List<View> keys = new ArrayList<>();
        collect(host.find("q").getParent().getParent(), keys);
        int[] at = new int[2];
        for (View key : keys) {
            key.getLocationInWindow(at);
            if (at[0] < right && at[0] + key.getWidth() > left) return true;
        }
        return false;
    }

    private static void collect(Object parent, List<View> keys) {
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GlassKey) keys.add(child);
            else if (child instanceof KeyRowLayout) collect(child, keys);
        }
    }
}
