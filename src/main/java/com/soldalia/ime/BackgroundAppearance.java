/*
 * Resolves the windowBackground attribute of another installed app's theme to a fully opaque
 * color, and classifies colors and the system night mode as dark or light. The background lookup
 * returns null rather than throwing whenever no opaque solid color can be found. The luminance
 * test uses the sRGB relative-luminance formula, with channel linearising each component first.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** Reads the opaque window background color declared by another app's theme. */
final class BackgroundAppearance {
    private BackgroundAppearance() {}

    /**
     * Returns null for a null or empty package, a package whose application theme id is 0, an
     * unresolved attribute, a translucent color, a drawable that is not a ColorDrawable, or any
     * lookup failure.
     */
    static Integer declaredColor(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            Context app = context.createPackageContext(packageName, 0);
            int theme = context.getPackageManager()
                    .getApplicationInfo(packageName, 0).theme;
            if (theme == 0) return null;
            Resources.Theme style = app.getResources().newTheme();
            // The theme must be built from the target package's own resources, so its resource ids
            // resolve there and not in this app.
            style.applyStyle(theme, true);
            TypedValue value = new TypedValue();
            if (!style.resolveAttribute(android.R.attr.windowBackground,
                    value, true)) return null;
            // An inline color is only accepted at alpha 255; a translucent one could not stand for
            // the real background.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return Color.alpha(value.data) == 255 ? value.data : null;
            // Otherwise the attribute points at a resource, which counts only if it inflates to a
            // solid opaque ColorDrawable.
            if (value.resourceId != 0) {
                Drawable drawable = app.getResources().getDrawable(
                        value.resourceId, style);
                if (drawable instanceof ColorDrawable) {
                    int color = ((ColorDrawable) drawable).getColor();
                    if (Color.alpha(color) == 255) return color;
                }
            }
        } catch (RuntimeException | PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Example: mid gray 0x808080 linearises to about 0.216 per channel, and the weights sum to 1,
     * so luminance 0.216 is not below 0.179 and the color is not dark.
     */
    static boolean darkColor(int color) {
        return 0.2126 * channel(Color.red(color))
                + 0.7152 * channel(Color.green(color))
                + 0.0722 * channel(Color.blue(color)) < 0.179;
    }

    private static double channel(int value) {
        double scaled = value / 255.0;
        return scaled <= 0.04045 ? scaled / 12.92
                : Math.pow((scaled + 0.055) / 1.055, 2.4);
    }

    static boolean systemDark(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
