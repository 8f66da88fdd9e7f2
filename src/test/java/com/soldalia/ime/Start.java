/*
 * Runs the app headless at a fixed phone size with native graphics, so the drawn pixels are real.
 * It opens the settings, binds the default keyboard to the activity, types a code and picks a
 * word. Both views are saved as PNGs under target/, and their visible texts and tags are printed
 * as one line each.
 */
package com.soldalia.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * The start command (README): opens the settings as the launcher does and binds the keyboard to a
 * text field as the system does, writes a PNG of each under target/ and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws IOException {
        SetupActivity settings = Robolectric.buildActivity(SetupActivity.class).setup().visible().get();
        View screen = settings.getWindow().getDecorView();
        KeyboardHost.idle();
        save(screen, "start-settings.png");
        System.out.println("Settings (target/start-settings.png): " + shown(screen));

        // The default keyboard is the nine-key pad: 6-4-4-2-6 spells nihao.
        KeyboardHost keyboard = new KeyboardHost(settings).ready();
        keyboard.tap("6", "4", "4", "2", "6");
        // Lays the input view out at the screen's width and height, which gives the picture below
        // its size.
        keyboard.layout(screen.getWidth(), screen.getHeight());
        save(keyboard.input, "start-keyboard.png");
        System.out.println("Keyboard (target/start-keyboard.png), profile "
                + KeyboardProfiles.selected(settings) + ": " + shown(keyboard.input));
        keyboard.pick("你好");
        System.out.println("Typed 6-4-4-2-6 and picked 你好; the field holds \"" + keyboard.text() + "\"");
    }

    private static void save(View view, String name) throws IOException {
        // createBitmap rejects a zero width or height, so a view that has not been laid out still
        // gets a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts and tags of the visible views, in layout order. */
    private static String shown(View root) {
        // A linked set keeps first-seen order and drops repeats, so a label shown twice is listed
        // once.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        collect(root, seen);
        return String.join(" | ", seen);
    }

    private static void collect(View view, LinkedHashSet<String> seen) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A text view adds its text, or failing that its hint in brackets, or failing that its
            // tag in angle brackets; any other view adds its content description.
            if (text != null && text.length() > 0) seen.add(text.toString());
            else if (hint != null && hint.length() > 0) seen.add("[" + hint + "]");
            else if (view.getTag() != null) seen.add("<" + view.getTag() + ">");
        } else if (view.getContentDescription() != null) {
            seen.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), seen);
            }
        }
    }
}
