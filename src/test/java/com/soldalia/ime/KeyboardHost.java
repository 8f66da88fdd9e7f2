package com.soldalia.ime;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Binds the keyboard to a text field the way the system does, for tests and the start command. */
final class KeyboardHost {
    final GlassInputService ime;
    final EditText field;
    final EditorInfo info = new EditorInfo();
    View input;

    KeyboardHost() {
        this(RuntimeEnvironment.getApplication());
    }

    KeyboardHost(Context context) {
        ime = Robolectric.buildService(GlassInputService.class).create().get();
        field = new EditText(context);
        start();
    }

    /** Starts input on the field again, as when it gains focus. */
    void start() {
        InputConnection connection = field.onCreateInputConnection(info);
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(connection, info);
        if (input == null) {
            input = ime.onCreateInputView();
            ime.setInputView(input);
        }
        ime.onStartInputView(info, false);
        idle();
    }

    /** Lays the keyboard out at the given size in px, so its keys have bounds. */
    void layout(int width, int height) {
        input.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        input.layout(0, 0, width, input.getMeasuredHeight());
    }

    /** The first view in the keyboard with this tag. */
    <T extends View> T find(Object tag) {
        T found = input.findViewWithTag(tag);
        if (found == null) throw new AssertionError("no view tagged " + tag);
        return found;
    }

    /** Taps the keys with these tags, in order. */
    KeyboardHost tap(String... tags) {
        for (String tag : tags) {
            find(tag).performClick();
            idle();
        }
        return this;
    }

    /** Types a word letter by letter, a space key for each space. */
    KeyboardHost type(String text) {
        for (char c : text.toCharArray()) tap(c == ' ' ? "space" : String.valueOf(c));
        return this;
    }

    String text() {
        return field.getText().toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static ViewGroup parent(View view) {
        return (ViewGroup) view.getParent();
    }
}
