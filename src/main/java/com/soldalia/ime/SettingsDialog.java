/*
 * Builds and shows the app's rounded settings dialogs entirely from code, with no layout XML. Each
 * public static factory creates a private instance, whose constructor makes a Dialog holding a
 * shell layout around a scrolling body. The factory then fills the body with rows or input fields
 * and calls show. show sizes the window from the measured body and the activity's visible frame,
 * styles its outline and shadow, and fades the content in. Choice menus can be placed next to an
 * anchor view. Searchable lists replace the scroll area with a filtered ListView, and the async
 * variant fills that list from a background thread.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

public final class SettingsDialog {
  private final Activity activity;
  private final Dialog dialog;
  private final LinearLayout shell;
  private final LinearLayout body;
  /**
   * Palette colors are read once in the constructor and cached, so every row, field and shape
   * built by one instance uses the same colors.
   */
  private final SettingsPalette palette;
  private final int ink;
  private final int accent;
  private final int surface;
  private final int border;

  /**
   * Converts density-independent pixels to physical pixels, rounding to the nearest pixel; at
   * density 3, dp(8) returns 24 and dp(1.5f) returns 5 (4.5 rounded).
   */
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private SettingsDialog(Activity activity, String title) {
    this.activity = activity;
    palette = SettingsPalette.of(activity);
    ink = palette.ink;
    accent = palette.accent;
    surface = palette.dialog;
    // A color of 0 is fully transparent, so the 1 dp stroke added by shape is invisible with a
    // dark palette and only drawn with a light one.
    border = palette.dark ? 0 : 0x80e3e8ef;

    dialog = new Dialog(activity);
    // Window features must be requested before setContentView; since no title bar is drawn,
    // dialogs that need a visible heading add their own label.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    shell = new LinearLayout(activity);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setPadding(dp(8), dp(8), dp(8), dp(12));
    shell.setElevation(0f);
    shell.setTag("settings.dialog");
    // Clipping uses the rounded outline that show installs on the shell, so child views are cut to
    // the 24 dp corners.
    shell.setClipToOutline(true);
    dialog.setTitle(title);
    ScrollView scroll = new ScrollView(activity);
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body);
    // Zero height with weight 1 lets the scroll view take whatever height the shell has left after
    // its padding, so long bodies scroll instead of growing the window. searchable depends on this
    // view sitting at a known child index.
    shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    dialog.setContentView(shell);
    Window window = dialog.getWindow();
    DisplayRefresh.noForceDark(window);
    if (window != null) {
      // Starts with a transparent window background; show replaces it with the rounded surface
      // shape.
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.28f);
    }
    dialog.setCanceledOnTouchOutside(true);
  }

  /**
   * Rounded surface-colored background with the 1 dp border, used for the window itself and for
   * the text fields; radius is in dp.
   */
  private GradientDrawable shape(int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(surface);
    shape.setCornerRadius(dp(radius));
    shape.setStroke(dp(1), border);
    return shape;
  }

  private TextView label(String text, int color) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(15);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setPadding(dp(12), dp(12), dp(12), dp(12));
    view.setMinHeight(dp(52));
    return view;
  }

  /**
   * Adds one full-width tappable row to the body. An empty status gives a plain row, "✓" draws a
   * check mark, and any other status is shown as accent-colored text on the right. status must not
   * be null, because isEmpty is called on it. A click always dismisses the dialog before running
   * action; a null action makes the row simply close it.
   */
  private void row(String text, String status, String tag, Runnable action) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setTag(tag);
    // Any non-empty status, including a disabled message passed by choice, gives the row a
    // translucent rounded highlight background.
    if (!status.isEmpty()) {
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(palette.dark ? 0x24ffffff : 0x80ffffff);
      shape.setCornerRadius(dp(12));
      row.setBackground(shape);
    }
    row.addView(label(text, ink), new LinearLayout.LayoutParams(0, -2, 1f));
    if ("✓".equals(status)) {
      // Draws a check mark centered in its 40 dp square: from 7 dp left of center, down to 2 dp
      // left and 5 dp below, then up to 8 dp right and 6 dp above, as a 2 dp round-capped stroke.
      View check = new View(activity) {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        @Override
        protected void onDraw(Canvas canvas) {
          paint.setColor(accent);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(dp(2));
          paint.setStrokeCap(Paint.Cap.ROUND);
          paint.setStrokeJoin(Paint.Join.ROUND);
          float cx = getWidth() / 2f;
          float cy = getHeight() / 2f;
          path.reset();
          path.moveTo(cx - dp(7), cy);
          path.lineTo(cx - dp(2), cy + dp(5));
          path.lineTo(cx + dp(8), cy - dp(6));
          canvas.drawPath(path, paint);
        }
      };
      check.setTag("dialog.check");
      row.addView(check, new LinearLayout.LayoutParams(dp(40), dp(40)));
    } else {
      // With an empty status this still adds a blank label, so plain rows have two children;
      // message relies on this when it strips the trailing cell.
      row.addView(label(status, accent));
    }
    row.setFocusable(true);
    // The spoken description gains the "selected" suffix whenever status is non-empty; choice
    // overwrites it for disabled rows.
    row.setContentDescription(text + (status.isEmpty() ? "" : "，已选择"));
    row.setOnClickListener(v -> {
      // Dismissing first means a callback that opens another dialog does so after this one has
      // closed.
      dialog.dismiss();
      if (action != null) action.run();
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(4);
    body.addView(row, params);
  }

  private Dialog show() {
    return show(null, false);
  }

  /**
   * The dialog is shown first, and the window adjustments below are then applied to the showing
   * window.
   */
  private Dialog show(View anchor, boolean compactAnchored) {
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      Rect visibleFrame = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      // When the activity reports an empty visible frame, the full display size is used as the
      // frame.
      if (visibleFrame.isEmpty()) visibleFrame.set(0, 0, metrics.widthPixels, metrics.heightPixels);
      // Width is the frame width minus 16 dp on each side, capped at 360 dp, or 280 dp for compact
      // menus. At density 3 on a 1080 px frame, 1080 − 96 = 984 against 1080 gives 984; a compact
      // menu gets 840.
      int dialogWidth = Math.min(
          visibleFrame.width() - dp(32),
          dp(compactAnchored ? 280 : 360));
      // Subtracts the shell's 8 dp left and right padding, so the body is measured at the width it
      // will actually get.
      int contentWidth = dialogWidth - dp(16);
      // Measures the body at an exact width with unlimited height to learn its natural content
      // height before the window is laid out.
      body.measure(
          View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      // Height is capped at 70% of the visible frame, or 55% for compact menus.
      int maximumHeight = Math.round(visibleFrame.height() * (compactAnchored ? 0.55f : 0.7f));
      int chrome = dp(20);
      // The 20 dp allowance equals the shell's 8 dp top and 12 dp bottom padding. Example at
      // density 3: a 600 px body gives 660 px, well under a 1400 px cap on a 2000 px frame; a 1500
      // px body is capped at 1400 and the scroll view scrolls.
      int dialogHeight = Math.min(maximumHeight, body.getMeasuredHeight() + chrome);
      window.setLayout(dialogWidth, dialogHeight);
      window.setBackgroundDrawable(shape(24));
      window.getDecorView().setPadding(0, 0, 0, 0);
      // Gives the decor view a rounded outline so the elevation shadow follows the 24 dp corners
      // instead of a rectangle.
      window.getDecorView().setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(24));
          outline.setAlpha(1f);
        }
      });
      window.setElevation(dp(compactAnchored ? 9 : 14));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Keep the Android-painted shadow neutral black.
        window.getDecorView().setOutlineAmbientShadowColor(0xff000000);
        window.getDecorView().setOutlineSpotShadowColor(0xff000000);
      }
      window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      if (compactAnchored) {
        // Compact anchored menus are shown without a window dimmer.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0f);
      }
      // The shell's own outline matches the window radius; together with clipToOutline it keeps
      // content inside the rounded corners.
      shell.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(24));
        }
      });
      // Fade the content in instead of using a window animation.
      window.setWindowAnimations(0);
      View decorView = window.getDecorView();
      // The decor view starts fully transparent. reveal fades it to opaque over 90 ms only while
      // the alpha is still 0, so whichever of the two triggers below runs first does the fade.
      decorView.setAlpha(0f);
      Runnable reveal = () -> {
        if (decorView.getAlpha() == 0f) decorView.animate().alpha(1f).setDuration(90).start();
      };
      // reveal is also posted after 300 ms, so the content becomes visible even if SettingsGlass
      // never runs its callback.
      SettingsGlass.apply(activity, window, surface, 24, reveal);
      decorView.postDelayed(reveal, 300);
      if (compactAnchored && anchor != null) {
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        // Aligns the menu's right edge with the anchor's right edge, then clamps it 16 dp inside
        // the frame. At density 3 on a 0–1080 frame, an 840 px menu under an anchor at x 900 of
        // width 150 wants 1050 − 840 = 210, is limited to 1080 − 840 − 48 = 192, and stays above
        // the 48 px minimum, so 192.
        int desiredLeft = Math.max(
            visibleFrame.left + dp(16),
            Math.min(
                anchorLocation[0] + anchor.getWidth() - dialogWidth,
                visibleFrame.right - dialogWidth - dp(16)));
        // The preferred spot overlaps the anchor's bottom edge by 4 dp.
        int belowTop = anchorLocation[1] + anchor.getHeight() - dp(4);
        // If the menu would pass 16 dp above the frame bottom, it flips to sit above the anchor,
        // overlapping its top by 4 dp; the next step clamps either choice into the frame.
        int preferredTop = belowTop + dialogHeight > visibleFrame.bottom - dp(16)
            ? anchorLocation[1] - dialogHeight + dp(4)
            : belowTop;
        int desiredTop = Math.max(
            visibleFrame.top + dp(16),
            Math.min(preferredTop, visibleFrame.bottom - dialogHeight - dp(16)));
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        // Offsets are taken relative to the visible frame; the pre-draw pass below corrects any
        // remaining gap between the requested and actual screen position.
        params.x = desiredLeft - visibleFrame.left;
        params.y = desiredTop - visibleFrame.top;
        window.setAttributes(params);
        ViewTreeObserver observer = window.getDecorView().getViewTreeObserver();
        // One-shot listener that removes itself, reads where the decor view actually landed on
        // screen, and shifts the window by the difference. If desiredTop is 400 and the view is
        // drawn at 463, y drops by 63. Returning false cancels this frame so the shifted position
        // is drawn instead.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            if (decorView.getViewTreeObserver().isAlive()) {
              decorView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            int[] drawn = new int[2];
            decorView.getLocationOnScreen(drawn);
            WindowManager.LayoutParams correction = window.getAttributes();
            correction.x += desiredLeft - drawn[0];
            correction.y += desiredTop - drawn[1];
            window.setAttributes(correction);
            return false;
          }
        });
      } else {
        // Centered placement also covers compact menus with no anchor, which keep the compact size
        // and no dimming.
        window.setGravity(Gravity.CENTER);
      }
    }
    return dialog;
  }

  /**
   * No anchor, so the compact menu is centered.
   */
  public static Dialog choice(Activity activity, String title, String[] labels,
      int selected, IntConsumer action) {
    return choice(activity, null, title, labels, selected, action);
  }

  public static Dialog choice(Activity activity, View anchor, String title,
      String[] labels, int selected, IntConsumer action) {
    return choice(activity, anchor, title, labels, selected, null, null, action);
  }

  /**
   * Builds a compact single-choice menu. selected gets the check mark, and an index outside the
   * range marks nothing. When disabled is non-null it must have at least labels.length entries.
   */
  public static Dialog choice(Activity activity, View anchor, String title, String[] labels,
      int selected, boolean[] disabled, String disabledMessage, IntConsumer action) {
    SettingsDialog dialog = new SettingsDialog(activity, title);
    for (int i = 0; i < labels.length; i++) {
      if (disabled != null && disabled[i]) {
        // A disabled row shows disabledMessage as its status text and has no action of its own.
        dialog.row(labels[i], disabledMessage == null ? "" : disabledMessage, "dialog.choice." + i, null);
        View row = dialog.body.getChildAt(dialog.body.getChildCount() - 1);
        row.setAlpha(.45f);
        row.setContentDescription(disabledMessage == null ? labels[i] : labels[i] + "，" + disabledMessage);
        // Replaces row's dismissing listener, so tapping a disabled item keeps the menu open and
        // only shows the message as a toast, if there is one.
        row.setOnClickListener(v -> {
          if (disabledMessage != null) Toast.makeText(activity, disabledMessage, Toast.LENGTH_SHORT).show();
        });
      } else {
        // Copies the loop index into an effectively final local so the lambda can capture it.
        int index = i;
        dialog.row(labels[i], i == selected ? "✓" : "", "dialog.choice." + i, () -> action.accept(index));
      }
    }
    return dialog.show(anchor, true);
  }

  /**
   * Builds a dialog with a search field and a filtered list. matches receives each value and the
   * trimmed query, and decides what counts as a hit, including for an empty query. action receives
   * the index into values, not the visible position.
   */
  public static Dialog searchable(Activity activity, String title, List<String> values,
      BiPredicate<String, String> matches, IntConsumer action) {
    SettingsDialog dialog = new SettingsDialog(activity, title);
    TextView heading = dialog.label(title, dialog.ink);
    // After inserting the heading at 0 and the field at 1, the scroll view has moved to index 2
    // and is removed; the ListView scrolls by itself and takes the weighted slot instead.
    dialog.shell.addView(heading, 0);
    EditText query = new EditText(activity);
    query.setSingleLine(true);
    query.setTextSize(15);
    query.setTextColor(dialog.ink);
    query.setHintTextColor(dialog.palette.muted);
    query.setHint("搜索应用名称或拼音");
    query.setTag("dialog.app.search");
    query.setPadding(dialog.dp(12), dialog.dp(8), dialog.dp(12), dialog.dp(8));
    query.setBackground(dialog.shape(18));
    dialog.shell.addView(query, 1, new LinearLayout.LayoutParams(-1, dialog.dp(48)));
    dialog.shell.removeViewAt(2);
    ListView appList = new ListView(activity);
    appList.setTag("dialog.app.list");
    appList.setDivider(null);
    dialog.shell.addView(appList, new LinearLayout.LayoutParams(-1, 0, 1f));
    TextView empty = dialog.label("未找到匹配的应用", dialog.ink);
    dialog.shell.addView(empty);
    // The list shows this label whenever the adapter count is 0.
    appList.setEmptyView(empty);
    // Holds indices into values rather than copies. With values [A, B, C] and hits B and C,
    // filtered is [1, 2], and tapping the first row calls action.accept(1).
    List<Integer> filtered = new ArrayList<>();
    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return filtered.size(); }
      @Override public Object getItem(int position) { return values.get(filtered.get(position)); }
      @Override public long getItemId(int position) { return filtered.get(position); }
      @Override public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled TextView when one is offered, creating a label only otherwise.
        TextView item = view instanceof TextView ? (TextView) view : dialog.label("", dialog.ink);
        int original = filtered.get(position);
        item.setText(values.get(original));
        item.setTag("dialog.app." + original);
        return item;
      }
    };
    appList.setAdapter(adapter);
    appList.setOnItemClickListener((parent, view, position, id) -> {
      int original = filtered.get(position);
      dialog.dialog.dismiss();
      action.accept(original);
    });
    // Rebuilds filtered from scratch on every text change by testing every value against the
    // trimmed query, then tells the list to redraw.
    Runnable refresh = () -> {
      filtered.clear();
      String needle = query.getText().toString().trim();
      for (int i = 0; i < values.size(); i++) if (matches.test(values.get(i), needle)) filtered.add(i);
      adapter.notifyDataSetChanged();
    };
    // Stores refresh on the empty label so searchableAsync can rerun the filter after loading,
    // since it has no other handle on it.
    empty.setTag(refresh);
    query.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
      @Override public void afterTextChanged(Editable editable) {}
    });
    // Fills the list once before showing, so an empty query already lists whatever matches allows.
    refresh.run();
    Dialog result = dialog.show();
    Window window = result.getWindow();
    if (window != null) {
      // The searchable list takes a fixed share of the screen height.
      int metricsHeight = activity.getResources().getDisplayMetrics().heightPixels;
      // show sized the height from the detached, now empty body, so the height is replaced with
      // 65% of the full display height while the computed width is kept.
      window.setLayout(window.getAttributes().width, Math.round(metricsHeight * 0.65f));
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    return result;
  }

  /**
   * Shows the searchable dialog over an empty list, then loads values on a background thread.
   * Until loading finishes, the field is disabled and the empty label shows a loading message.
   */
  public static Dialog searchableAsync(Activity activity, String title,
      Supplier<List<String>> loadApplications, BiPredicate<String, String> matches,
      IntConsumer action) {
    // This list is shared with the adapter built in searchable; it is only filled on the main
    // thread, the same thread the adapter reads it on.
    List<String> values = new ArrayList<>();
    Dialog result = searchable(activity, title, values, matches, action);
    // Finds the field and list through the tags that searchable set on them.
    EditText query = result.getWindow().getDecorView().findViewWithTag("dialog.app.search");
    TextView empty = (TextView) ((ListView) result.getWindow().getDecorView().findViewWithTag("dialog.app.list")).getEmptyView();
    query.setEnabled(false);
    empty.setText("正在加载应用…");
    Handler main = new Handler(Looper.getMainLooper());
    Thread loader = new Thread(() -> {
      List<String> loaded;
      try {
        loaded = loadApplications.get();
      } catch (RuntimeException exception) {
        Log.w("SettingsDialog", "Unable to load applications", exception);
        main.post(() -> {
          if (result.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
            empty.setText("应用加载失败，请关闭后重试");
          }
        });
        return;
      }
      main.post(() -> {
        // Drops the result if the dialog was closed or the activity is finishing or destroyed
        // while loading.
        if (!result.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
        values.addAll(loaded);
        query.setEnabled(true);
        empty.setText("未找到匹配的应用");
        ((Runnable) empty.getTag()).run();
      });
    }, "settings-app-loader");
    // interrupt only sets the thread's interrupt flag; whether loading actually stops depends on
    // the supplier reacting to it.
    result.setOnDismissListener(dialog -> loader.interrupt());
    loader.start();
    return result;
  }

  /**
   * Shows selectable text with a confirm row, plus a cancel row only when confirmed is non-null. A
   * null confirmed makes the confirm row just close the dialog.
   */
  public static Dialog message(Activity activity, String title, CharSequence text,
      String confirmText, Runnable confirmed) {
    SettingsDialog dialog = new SettingsDialog(activity, title);
    // toString drops any styling spans in text.
    TextView body = dialog.label(text.toString(), dialog.ink);
    body.setTextIsSelectable(true);
    dialog.body.addView(body);
    if (confirmed != null) dialog.row("取消", "", "dialog.cancel", null);
    dialog.row(confirmText, "", "dialog.confirm", confirmed);
    // Show the acknowledgement as a centered, text-only action without the
    // trailing status cell.
    if ("我知道了".equals(confirmText)) {
      // Removes the blank status label that row added, so the remaining label spans the row and
      // its text can be centered.
      LinearLayout confirm = (LinearLayout) dialog.body.findViewWithTag("dialog.confirm");
      while (confirm.getChildCount() > 1) confirm.removeViewAt(1);
      TextView label = (TextView) confirm.getChildAt(0);
      label.setGravity(Gravity.CENTER);
      label.setTextColor(dialog.accent);
    }
    return dialog.show();
  }

  /**
   * Edits one quick phrase pair. The delete row appears only when delete is non-null, and a null
   * initial value leaves its field empty.
   */
  public static Dialog quickPhrase(Activity activity, String title, String initialTrigger,
      String initialPhrase, BiConsumer<String, String> save, Runnable delete) {
    SettingsDialog dialog = new SettingsDialog(activity, title);
    TextView heading = dialog.label(title, dialog.ink);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    dialog.body.addView(heading);
    EditText trigger = new EditText(activity);
    trigger.setSingleLine(true);
    trigger.setTextSize(15);
    trigger.setTextColor(dialog.ink);
    trigger.setHintTextColor(dialog.palette.muted);
    trigger.setHint("触发字母（如 jhc、wddh）");
    // No-suggestions plus the visible-password variation make the keyboard offer no predictions or
    // corrections for the trigger letters.
    trigger.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    trigger.setText(initialTrigger == null ? "" : initialTrigger);
    trigger.setTag("dialog.quick.code");
    trigger.setPadding(dialog.dp(12), dialog.dp(10), dialog.dp(12), dialog.dp(10));
    trigger.setBackground(dialog.shape(14));
    LinearLayout.LayoutParams triggerParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dialog.dp(46));
    triggerParams.setMargins(dialog.dp(8), dialog.dp(4), dialog.dp(8), dialog.dp(4));
    dialog.body.addView(trigger, triggerParams);

    EditText phrase = new EditText(activity);
    phrase.setSingleLine(true);
    phrase.setTextSize(15);
    phrase.setTextColor(dialog.ink);
    phrase.setHintTextColor(dialog.palette.muted);
    phrase.setHint("对应短语或词语（如 巨好吃）");
    phrase.setInputType(InputType.TYPE_CLASS_TEXT);
    phrase.setText(initialPhrase == null ? "" : initialPhrase);
    phrase.setTag("dialog.quick.text");
    phrase.setPadding(dialog.dp(12), dialog.dp(10), dialog.dp(12), dialog.dp(10));
    phrase.setBackground(dialog.shape(14));
    LinearLayout.LayoutParams phraseParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dialog.dp(46));
    phraseParams.setMargins(dialog.dp(8), dialog.dp(4), dialog.dp(8), dialog.dp(8));
    dialog.body.addView(phrase, phraseParams);

    LinearLayout submit = new LinearLayout(activity);
    submit.setGravity(Gravity.CENTER_VERTICAL);
    submit.setTag("dialog.quick.save");
    TextView submitLabel = dialog.label("保存", dialog.accent);
    submitLabel.setTypeface(Typeface.DEFAULT_BOLD);
    submit.addView(submitLabel, new LinearLayout.LayoutParams(0, -2, 1f));
    submit.setFocusable(true);
    // Built by hand instead of with row, which always dismisses on click; here the dialog stays
    // open and a toast is shown when either normalized value fails validation.
    submit.setOnClickListener(view -> {
      String code = QuickPhrases.normalizeCode(trigger.getText().toString());
      String text = QuickPhrases.normalizeText(phrase.getText().toString());
      if (!QuickPhrases.validCode(code)) {
        Toast.makeText(activity, "请输入 1–32 位英文字母作为触发码", Toast.LENGTH_SHORT).show();
        return;
      }
      if (!QuickPhrases.validText(text)) {
        Toast.makeText(activity, "请输入要输出的短语或词语", Toast.LENGTH_SHORT).show();
        return;
      }
      dialog.dialog.dismiss();
      // save receives the normalized values, not the raw field text.
      if (save != null) save.accept(code, text);
    });
    LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, -2);
    submitParams.topMargin = dialog.dp(4);
    dialog.body.addView(submit, submitParams);
    if (delete != null) dialog.row("删除短句", "", "dialog.quick.delete", delete);
    dialog.row("取消", "", "dialog.cancel", null);
    Dialog result = dialog.show();
    Window window = result.getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    return result;
  }

  /**
   * Shows usage information with a code field. An empty or blank entry shows a toast and keeps the
   * dialog open; otherwise the dialog closes and redeem receives the trimmed code.
   */
  public static Dialog activationCode(Activity activity, String availabilityLine,
      Consumer<String> redeem) {
    SettingsDialog dialog = new SettingsDialog(activity, "翻译用量与激活码");
    TextView heading = dialog.label("翻译用量 · " + availabilityLine, dialog.ink);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    dialog.body.addView(heading);
    TextView hint = new TextView(activity);
    hint.setText("每位用户免费赠送 1000 字翻译额度，额度用完后可输入激活码继续使用。"
        + "订阅方案正在规划中。");
    hint.setTextColor(dialog.palette.muted);
    hint.setTextSize(13);
    hint.setPadding(dialog.dp(12), 0, dialog.dp(12), dialog.dp(10));
    dialog.body.addView(hint);

    EditText code = new EditText(activity);
    code.setSingleLine(true);
    code.setTextSize(15);
    code.setTextColor(dialog.ink);
    code.setHintTextColor(dialog.palette.muted);
    code.setHint("输入激活码");
    code.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    code.setTag("dialog.activation.code");
    code.setPadding(dialog.dp(12), dialog.dp(10), dialog.dp(12), dialog.dp(10));
    code.setBackground(dialog.shape(14));
    LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dialog.dp(46));
    codeParams.setMargins(dialog.dp(8), dialog.dp(4), dialog.dp(8), dialog.dp(8));
    dialog.body.addView(code, codeParams);

    LinearLayout submit = new LinearLayout(activity);
    submit.setGravity(Gravity.CENTER_VERTICAL);
    submit.setTag("dialog.activation.confirm");
    TextView submitLabel = dialog.label("兑换激活码", dialog.accent);
    submitLabel.setTypeface(Typeface.DEFAULT_BOLD);
    submit.addView(submitLabel, new LinearLayout.LayoutParams(0, -2, 1f));
    submit.setFocusable(true);
    // Only the trimmed length is checked here; any other check of the code is left to redeem.
    submit.setOnClickListener(view -> {
      String text = code.getText().toString().trim();
      if (text.isEmpty()) {
        Toast.makeText(activity, "请输入激活码", Toast.LENGTH_SHORT).show();
        return;
      }
      dialog.dialog.dismiss();
      if (redeem != null) redeem.accept(text);
    });
    dialog.body.addView(submit, new LinearLayout.LayoutParams(-1, -2));
    dialog.row("取消", "", "dialog.cancel", null);
    Dialog result = dialog.show();
    Window window = result.getWindow();
    if (window != null) {
      // Resize mode lets the window shrink when the keyboard opens, so the field and buttons stay
      // reachable.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    return result;
  }
}
