/*
 * Wraps a popup's content in a rounded frosted surface built from the nearest GlassPanelView above
 * the anchor. apply finds that panel with panelFor and clears the content's own background. It
 * then stacks a surface from surface beneath the original content in a new frame, clips the frame
 * to a rounded outline, and installs it as the popup's content. Without a panel the popup is left
 * as is.
 */
package com.soldalia.ime;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/** Applies the shared frosted-panel material to IME popup surfaces. */
final class ImePopupGlass {
    static GlassPanelView panelFor(View anchor) {
        View current = anchor;
        // Climbs parents until a GlassPanelView or a non-View parent is reached; the anchor itself
        // counts.
        while (current != null && !(current instanceof GlassPanelView)) {
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return current instanceof GlassPanelView ? (GlassPanelView) current : null;
    }

    static SettingsGlass.Glass surface(GlassPanelView panel, GlassTheme theme, int radiusDp) {
        int base = theme.dark ? 0xFF292A30 : 0xFFE8E9EC;
        return SettingsGlass.surface(panel.getContext(), panel, base, radiusDp);
    }

    /** Wraps the popup content in a glass surface clipped to rounded corners. */
    static void apply(PopupWindow popup, View anchor, GlassTheme theme, int radiusDp) {
        GlassPanelView panel = panelFor(anchor);
        if (panel == null) return;
        View original = popup.getContentView();
        // For a ScrollView the background is cleared on its first child, which holds the visible
        // content.
        View content = original instanceof ScrollView ? ((ScrollView) original).getChildAt(0) : original;
        if (content != null) {
            // Padding is read before clearing the background and written back after it, so the
            // content keeps its own padding.
            int left = content.getPaddingLeft(), top = content.getPaddingTop();
            int right = content.getPaddingRight(), bottom = content.getPaddingBottom();
            content.setBackground(null);
            content.setPadding(left, top, right, bottom);
        }
        FrameLayout shell = new FrameLayout(anchor.getContext());
        shell.setTag("ime.glass.popup");
        // The surface is added first, so the frame draws it behind the original content.
        shell.addView(surface(panel, theme, radiusDp), new FrameLayout.LayoutParams(-1, -1));
        shell.addView(original, new FrameLayout.LayoutParams(-1, -1));
        shell.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), theme.dp(radiusDp));
            }
        });
        shell.setClipToOutline(true);
        popup.setContentView(shell);
    }

    private ImePopupGlass() {}
}
