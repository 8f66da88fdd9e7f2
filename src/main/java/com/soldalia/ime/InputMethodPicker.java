/*
 * Builds popup menus for switching between this keyboard's layouts and other enabled input
 * methods; each choice goes to a Selection callback, and no method here switches anything itself.
 * createLayouts makes a compact list: this keyboard's layout rows, then, after a divider, the
 * other enabled methods. create makes a fuller menu with a settings entry, this input method with
 * its layouts as indented rows, each other method with its enabled subtypes, and a row that opens
 * the system picker. Both take layout order from the appearance preferences through
 * KeyboardProfiles, drop this app's package through externalInputMethods, and size the popup by
 * measuring the list before returning it unshown.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class InputMethodPicker {
    /**
     * Callers receive whichever values the clicked row carries and null for the rest. Layout rows
     * in createLayouts pass only a profile id, method rows pass only an id, subtype rows pass an
     * id plus a subtype, and layout rows in create pass an id plus a profile.
     */
    interface Selection {
        void select(String imeId, InputMethodSubtype subtype, String profileId);
    }

    /**
     * Uses the layout that KeyboardProfiles reports as selected as the one to mark.
     */
    static PopupWindow createLayouts(
            Context context,
            GlassTheme theme,
            Selection selection
    ) {
        return createLayouts(context, theme, KeyboardProfiles.selected(context), selection);
    }

    static PopupWindow createLayouts(
            Context context,
            GlassTheme theme,
            String selectedProfile,
            Selection selection
    ) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(theme.dp(16), theme.dp(8), theme.dp(16), theme.dp(8));
        GradientDrawable background = new GradientDrawable();
        // Colors are ARGB with alpha F2, so the panel is nearly opaque; the rounded drawable sits
        // on the list, not on the popup window.
        background.setColor(theme.dark ? 0xF22E2E2B : 0xF2E9E9E7);
        background.setCornerRadius(theme.dp(28));
        list.setBackground(background);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // The width is 240dp but never wider than the screen minus 24dp; on a 1080-pixel screen at
        // density 3, that is min(720, 1008) = 720 pixels.
        int width = Math.min(theme.dp(240), context.getResources().getDisplayMetrics().widthPixels - theme.dp(24));
        // The final true makes the popup focusable. The transparent background drawable set next
        // gives the window a background so that outside touches can dismiss it, while only the
        // list's rounded shape is visible.
        PopupWindow popup = new PopupWindow(scroll, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // NOT_NEEDED lets the popup overlap the input method window instead of being placed around
        // it.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // ordered yields indices into the parallel IDS and LABELS arrays, in the order it derives
        // from the appearance preferences.
        for (int index : KeyboardProfiles.ordered(context.getSharedPreferences("appearance", Context.MODE_PRIVATE))) {
            String profile = KeyboardProfiles.IDS[index];
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTag(profile);
            // The selected state decides the check mark below; the mark is hidden from
            // accessibility, so the row is read out as its label only.
            row.setSelected(profile.equals(selectedProfile));

            TextView label = new TextView(context);
            label.setText(KeyboardProfiles.LABELS[index]);
            label.setTextColor(theme.ink);
            label.setTextSize(16);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView check = new TextView(context);
            check.setText(row.isSelected() ? "✓" : "");
            check.setTextColor(theme.ink);
            check.setTextSize(22);
            check.setGravity(Gravity.CENTER);
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(check, new LinearLayout.LayoutParams(theme.dp(28), ViewGroup.LayoutParams.WRAP_CONTENT));

            // Layout rows report only the profile id. Unlike the rows in create, this listener
            // does not dismiss the popup, so closing it is left to the callback.
            row.setOnClickListener(unused -> selection.select(null, null, profile));
            list.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    theme.dp(48)
            ));
        }

        // The divider and the method rows appear only when another enabled input method exists.
        List<InputMethodInfo> methods = externalInputMethods(context);
        if (!methods.isEmpty()) {
            View divider = new View(context);
            divider.setBackgroundColor(theme.dark ? 0x26FFFFFF : 0x1F000000);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, theme.dp(1))
            );
            dividerParams.setMargins(0, theme.dp(4), 0, theme.dp(4));
            list.addView(divider, dividerParams);
            for (InputMethodInfo method : methods) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setTag("ime:" + method.getId());

                TextView label = new TextView(context);
                label.setText(inputMethodLabel(context, method));
                label.setTextColor(theme.ink);
                label.setTextSize(16);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView arrow = new TextView(context);
                arrow.setText("›");
                // Keeps the RGB of the ink color and sets alpha to 0x80, so an ink of 0xFF202020
                // draws the arrow as 0x80202020, about half transparent.
                arrow.setTextColor((theme.ink & 0x00FFFFFF) | 0x80000000);
                arrow.setTextSize(18);
                arrow.setGravity(Gravity.CENTER);
                arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(arrow, new LinearLayout.LayoutParams(
                        theme.dp(28),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                row.setOnClickListener(unused -> selection.select(method.getId(), null, null));
                list.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        theme.dp(48)
                ));
            }
        }

        // Measures at the exact popup width with unbounded height to get the list's natural
        // height. The popup takes that height, capped at 480dp and at two thirds of the screen,
        // and the ScrollView scrolls whatever is cut off. On a 2400-pixel-tall screen at density
        // 3, the cap is min(1440, 1600) = 1440 pixels.
        list.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        popup.setHeight(Math.min(
                list.getMeasuredHeight(),
                Math.min(theme.dp(480), context.getResources().getDisplayMetrics().heightPixels * 2 / 3)
        ));
        return popup;
    }

    /**
     * Returns the enabled methods from other packages, each id once, in the order the manager
     * lists them. A missing manager, a thrown RuntimeException or an empty list all yield an empty
     * result.
     */
    private static List<InputMethodInfo> externalInputMethods(Context context) {
        InputMethodManager manager = context.getSystemService(InputMethodManager.class);
        if (manager == null) {
            return Collections.emptyList();
        }
        List<InputMethodInfo> methods;
        try {
            methods = manager.getEnabledInputMethodList();
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
        if (methods == null || methods.isEmpty()) {
            return Collections.emptyList();
        }
        List<InputMethodInfo> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        String ownPackage = context.getPackageName();
        for (InputMethodInfo method : methods) {
            // Set.add returns false for an id already seen, so a duplicate entry is skipped; null
            // entries and this app's own package are skipped too.
            if (method != null && !ownPackage.equals(method.getPackageName()) && ids.add(method.getId())) {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * Falls back to the package name when the label is null, empty or throws while loading.
     */
    private static String inputMethodLabel(Context context, InputMethodInfo method) {
        try {
            CharSequence label = method.loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (RuntimeException ignored) {
            // 标签读取失败时退回包名。
        }
        return method.getPackageName();
    }

    static PopupWindow create(Context context, GlassTheme theme, Selection selection) {
        return create(context, theme, KeyboardProfiles.selected(context), selection);
    }

    /**
     * The rows are built in this order: settings entry, this input method, its layouts, each other
     * method followed by its subtypes, then the system picker. row() puts a divider after every
     * entry.
     */
    static PopupWindow create(
            Context context,
            GlassTheme theme,
            String selectedProfile,
            Selection selection
    ) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(theme.dark ? 0xF225272E : 0xF2ECEDEF);
        background.setCornerRadius(theme.dp(24));
        list.setBackground(background);

        ScrollView scroll = new ScrollView(context);
        // Fill-viewport stretches the list to the scroll view's height when the content is
        // shorter.
        scroll.setFillViewport(true);
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Same sizing as in createLayouts, but 280dp wide and with a 12dp elevation.
        int width = Math.min(theme.dp(280), context.getResources().getDisplayMetrics().widthPixels - theme.dp(24));
        PopupWindow popup = new PopupWindow(scroll, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(theme.dp(12));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // 键盘设置入口（启动 SetupActivity）放在最上面，不带勾选。
        row(
                context,
                theme,
                list,
                "键盘设置…",
                false,
                false,
                () -> {
                    popup.dismiss();
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK; with the flag this works whatever context the popup
                    // was built with.
                    context.startActivity(
                            new Intent(context, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    );
                }
        );

        InputMethodManager manager = context.getSystemService(InputMethodManager.class);
        // The system's current default input method id. It may be null or empty, and the ownActive
        // rule below treats that as this keyboard being active.
        String currentIme = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD
        );
        // Without a manager the current subtype is null, so no subtype row can be checked.
        InputMethodSubtype currentSubtype = manager == null ? null : manager.getCurrentInputMethodSubtype();
        InputMethodInfo ownInfo = KeyboardProfiles.inputMethod(context, true);
        // The id from getId(), because it is compared with DEFAULT_INPUT_METHOD.
        String ownImeId = ownInfo == null ? null : ownInfo.getId();
        // 只有明确存在另一个 default_input_method 时，才把 own 行视为“当前不是激活”。
        boolean ownActive = ownImeId == null
                || TextUtils.isEmpty(currentIme)
                || ownImeId.equals(currentIme);
        // With no InputMethodInfo for this keyboard, the root row shows a fixed label and gets no
        // check mark and no click action.
        String rootLabel = ownInfo == null ? "Glass Keys" : inputMethodLabel(context, ownInfo);
        row(
                context,
                theme,
                list,
                rootLabel,
                ownImeId != null && ownActive,
                false,
                ownImeId == null ? null : () -> {
                    popup.dismiss();
                    selection.select(ownImeId, null, null);
                }
        );
        // Layout rows are checked only while this keyboard counts as active, so the stored layout
        // is not marked while another method is in use.
        ownProfiles(context, theme, list, popup, selection, ownImeId, ownActive, selectedProfile);

        // externalInputMethods returns an empty list when the manager is null, so the manager
        // calls inside this loop only run with a non-null manager.
        for (InputMethodInfo method : externalInputMethods(context)) {
            // A method is active only when its id equals the default input method setting exactly;
            // a null setting marks none.
            boolean active = method.getId().equals(currentIme);
            row(
                    context,
                    theme,
                    list,
                    inputMethodLabel(context, method),
                    active,
                    false,
                    () -> {
                        popup.dismiss();
                        selection.select(method.getId(), null, null);
                    }
            );
            // Passing true also includes implicitly selected subtypes, not only explicitly enabled
            // ones; a null list simply skips the subtype rows.
            List<InputMethodSubtype> subtypes = manager.getEnabledInputMethodSubtypeList(method, true);
            if (subtypes != null) {
                for (InputMethodSubtype subtype : subtypes) {
                    String subtypeLabel = subtype.getDisplayName(
                            context,
                            method.getPackageName(),
                            method.getServiceInfo().applicationInfo
                    ).toString();
                    String profile = KeyboardProfiles.fromSubtype(subtype);
                    String methodPackage = method.getPackageName();
                    // Subtypes from the listed packages that map to a layout are relabelled with
                    // that layout's label. This app's own package is already filtered out, so this
                    // applies only to the other listed packages.
                    boolean ownMethod = profile != null && (
                            "com.soldalia.ime".equals(methodPackage)
                                    || "com.soldalia.ime.test".equals(methodPackage)
                                    || "com.soldalia.ime.diagnostic".equals(methodPackage)
                    );
                    if (ownMethod) {
                        subtypeLabel = KeyboardProfiles.LABELS[KeyboardProfiles.index(profile)];
                    }
                    // A subtype is checked only under the active method and only when it equals
                    // the current subtype; a null current subtype checks none.
                    row(
                            context,
                            theme,
                            list,
                            subtypeLabel,
                            active && subtype.equals(currentSubtype),
                            true,
                            () -> {
                                popup.dismiss();
                                selection.select(method.getId(), subtype, null);
                            }
                    );
                }
            }
        }

        // The system picker row is shown only when a manager exists to open it.
        if (manager != null) {
            row(
                    context,
                    theme,
                    list,
                    "系统输入法选择…",
                    false,
                    false,
                    () -> {
                        popup.dismiss();
                        manager.showInputMethodPicker();
                    }
            );
        }

        // Same height cap as in createLayouts: natural height, at most 480dp and at most two
        // thirds of the screen.
        list.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        popup.setHeight(Math.min(
                list.getMeasuredHeight(),
                Math.min(theme.dp(480), context.getResources().getDisplayMetrics().heightPixels * 2 / 3)
        ));
        return popup;
    }

    /**
     * 把本键盘的各排版作为子行直接列在 own IME 根行下面；仅当本输入法处于激活时
     * 勾选当前排版。
     */
    private static void ownProfiles(
            Context context,
            GlassTheme theme,
            LinearLayout list,
            PopupWindow popup,
            Selection selection,
            String ownImeId,
            boolean ownActive,
            String selectedProfile
    ) {
        // Each row reports this input method's id together with its layout id. ownImeId may be
        // null when no info was found, and the callback receives it as it is.
        for (int index : KeyboardProfiles.ordered(context.getSharedPreferences("appearance", Context.MODE_PRIVATE))) {
            String profile = KeyboardProfiles.IDS[index];
            row(
                    context,
                    theme,
                    list,
                    KeyboardProfiles.LABELS[index],
                    ownActive && profile.equals(selectedProfile),
                    true,
                    () -> {
                        popup.dismiss();
                        selection.select(ownImeId, null, profile);
                    }
            );
        }
    }

    /**
     * Appends one 52dp row followed by a divider at least one pixel high, so the last row also
     * ends with a divider. Child rows are indented 22dp instead of 8dp and use 16sp text instead
     * of 17sp; a null action leaves the row without a click listener.
     */
    private static void row(
            Context context,
            GlassTheme theme,
            LinearLayout list,
            String label,
            boolean checked,
            boolean child,
            Runnable action
    ) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(theme.dp(child ? 22 : 8), 0, theme.dp(8), 0);

        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(theme.ink);
        text.setTextSize(child ? 16 : 17);
        // Up to two lines, so long method or subtype names wrap before being cut off.
        text.setMaxLines(2);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView check = new TextView(context);
        check.setText(checked ? "✓" : "");
        check.setTextColor(theme.dark ? 0xFF6D9DFF : 0xFF2868FF);
        check.setTextSize(20);
        row.addView(check, new LinearLayout.LayoutParams(theme.dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        list.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                theme.dp(52)
        ));

        View divider = new View(context);
        divider.setBackgroundColor(theme.dark ? 0x207F8997 : 0x187F8997);
        list.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, theme.dp(1))
        ));
    }
}
