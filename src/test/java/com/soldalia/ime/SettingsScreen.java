package com.soldalia.ime;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;

/** The settings app launched as from the launcher, with steps a user takes on its pages. */
final class SettingsScreen {
    final ActivityController<SetupActivity> controller;
    final SetupActivity activity;

    /** A launch after the first one, so the tour does not start by itself. */
    SettingsScreen() {
        this(false);
    }

    SettingsScreen(boolean firstInstall) {
        KeyboardHost.newProcess();
        if (!firstInstall) RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0).edit()
                .putBoolean("guidePending", false).commit();
        controller = Robolectric.buildActivity(SetupActivity.class).setup().visible();
        activity = controller.get();
        idle();
        // The window takes focus, as a shown activity's does.
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle();
    }

    /** Opens a page as its row would, and waits for it. */
    SettingsScreen open(String page) {
        activity.open(page);
        idle();
        return this;
    }

    /** The view with this tag on the page shown on top, or else anywhere on the screen. */
    <T extends View> T find(String tag) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup pages = (ViewGroup) root.getChildAt(1);
        View top = pages.getChildCount() > 0 ? pages.getChildAt(pages.getChildCount() - 1) : root.getChildAt(0);
        T found = top.findViewWithTag(tag);
        if (found == null) found = root.findViewWithTag(tag);
        if (found == null) throw new AssertionError("no view tagged " + tag);
        return found;
    }

    boolean has(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag) != null;
    }

    /** Taps the row or view with this tag. */
    SettingsScreen tap(String tag) {
        find(tag).performClick();
        idle();
        return this;
    }

    /** The value shown at a row's right. */
    String value(String tag) {
        ViewGroup row = find(tag);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    String title() {
        return ((TextView) find("settings.title")).getText().toString();
    }

    /** Picks an entry of the menu or dialog shown last: a choice index, "confirm" or another tag. */
    SettingsScreen choose(Object entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String tag = entry instanceof Integer ? "dialog.choice." + entry : "dialog." + entry;
        View view = dialog.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no " + tag + " in the dialog");
        view.performClick();
        idle();
        return this;
    }

    /** Presses the tour's button with this text. */
    SettingsScreen press(String text) {
        ArrayList<View> found = new ArrayList<>();
        find("tour.overlay").findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no tour button " + text);
        found.get(0).performClick();
        idle();
        return this;
    }

    /** The tour bubble's first line: the chapter's path and the step. */
    String tourStep() {
        ArrayList<View> found = new ArrayList<>();
        find("tour.overlay").findViewsWithText(found, "/", View.FIND_VIEWS_WITH_TEXT);
        return ((TextView) found.get(0)).getText().toString();
    }

    /** Answers the system document picker that a row opened, as this action, with a file. */
    SettingsScreen pickDocument(String action, java.io.File file) {
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!action.equals(pick.getAction())) throw new AssertionError("the picker was " + pick.getAction());
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        return awaitDocuments();
    }

    /** Waits for the dictionary job that a row or a picked document started. */
    SettingsScreen awaitDocuments() {
        for (int i = 0; i < 600 && DictionaryDocuments.message().startsWith("正在"); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return this;
    }

    static void idle() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }
}
