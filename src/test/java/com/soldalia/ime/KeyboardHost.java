package com.soldalia.ime;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        this(new EditText(context));
    }

    /** The keyboard on a field that an activity shows. */
    KeyboardHost(EditText field) {
        newProcess();
        ime = Robolectric.buildService(GlassInputService.class).create().get();
        this.field = field;
        start();
    }

    /** The keyboard on a new field, with this layout included and made the default. */
    static KeyboardHost on(String profile) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("appearance", 0).edit().putBoolean("keyboard." + profile, true).apply();
        KeyboardProfiles.setDefault(app, profile);
        return new KeyboardHost().ready();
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

    /**
     * Waits until the engine holds the full dictionary, the Traditional tables are loaded and the
     * engine's start of Rime has ended, deployed or failed for want of the JNI bridge.
     */
    KeyboardHost ready() {
        ime.dictionary.join();
        KeyboardResources.load(ime).join();
        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        RimeEngine.executeBootstrap(started::countDown);
        try {
            if (!started.await(120, TimeUnit.SECONDS)) throw new AssertionError("Rime did not start");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        flush();
        return this;
    }

    /** Lets the engine thread and the main thread finish what the last inputs started. */
    void flush() {
        for (int round = 0; round < 4; round++) {
            try {
                ime.engineThread.submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The texts of the candidate chips in the strip, in order. */
    List<String> candidates() {
        ViewGroup chips = parent(input.findViewWithTag("candidate.0"));
        List<String> texts = new ArrayList<>();
        if (chips == null) return texts;
        for (int i = 0; i < chips.getChildCount(); i++) {
            texts.add(((TextView) chips.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps the first candidate chip showing this text. */
    KeyboardHost pick(String text) {
        int index = candidates().indexOf(text);
        if (index < 0) throw new AssertionError(text + " not among " + candidates());
        return tap("candidate." + index);
    }

    /** The part of the field's text that is still composing. */
    String composing() {
        android.text.Editable text = field.getText();
        int start = android.view.inputmethod.BaseInputConnection.getComposingSpanStart(text);
        int end = android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(text);
        return start < 0 ? "" : text.subSequence(start, end).toString();
    }

    /**
     * Moves the keyboard, and the text field above it, into an activity's window, so that they
     * are laid out and attached, as touches, popups, bubbles and key events sent to the field need.
     */
    KeyboardHost attach() {
        android.app.Activity window = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        parent(input).removeView(input);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(window);
        frame.addView(field, new android.widget.FrameLayout.LayoutParams(-1, -2, android.view.Gravity.TOP));
        frame.addView(input, new android.widget.FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        window.setContentView(frame);
        field.requestFocus();
        idle();
        // The window takes focus, as a shown activity's does, so key events reach the field.
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                field.getViewRootImpl())).callWindowFocusChanged(true);
        idle();
        return this;
    }

    /** One finger: down on the view's centre, moves by the offsets in turn, then up. */
    void swipe(View view, float... offsets) {
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i + 1 < offsets.length; i += 2) {
            x += offsets[i];
            y += offsets[i + 1];
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 20 * (i + 1),
                    android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 400, android.view.MotionEvent.ACTION_UP, x, y, 0));
        flush();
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
            flush();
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

    /**
     * Each test's application stands for a new process: the word dictionary that a process opens
     * once is opened again on this application's files.
     */
    static void newProcess() {
        try {
            java.lang.reflect.Field instance = WordDictionary.class.getDeclaredField("instance");
            java.lang.reflect.Field app = WordDictionary.class.getDeclaredField("app");
            instance.setAccessible(true);
            app.setAccessible(true);
            Object open = instance.get(null);
            if (open != null && app.get(open) != RuntimeEnvironment.getApplication()) instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static ViewGroup parent(View view) {
        return view == null ? null : (ViewGroup) view.getParent();
    }
}
