/*
 * Shows the bundled payment QR codes and lets the user save the original image file, either inline
 * in a caller's card or in a dialog hosted by a headless fragment. The static entry points find or
 * attach that fragment so a dialog, a system save sheet and its result all run through one
 * instance. On API 29 and later, saveToGallery writes straight into the shared Pictures collection
 * on a background thread. Below API 29, and from the dialog's save button, requestSave opens a
 * document-creation sheet and onActivityResult copies the asset to the chosen URI. The fragment
 * tracks which asset it is saving in pendingAsset, which survives recreation through the saved
 * instance state.
 */
package com.soldalia.ime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** In-place WeChat/Alipay appreciation code display and gallery export. */
public final class DonationSupport extends Fragment {
  /**
   * Tag used both to add the view-less fragment and to find it again, so repeated calls reuse one
   * instance per activity.
   */
  private static final String TAG = "donation-support";
  /**
   * Request code for the document-creation sheet; onActivityResult ignores results carrying any
   * other code.
   */
  private static final int SAVE_CODE = 701;
  /**
   * Asset path waiting for the save sheet to return; it is non-null only while a sheet is open,
   * and requestSave uses that to block a second sheet.
   */
  private String pendingAsset;

  /**
   * Goes through fragment() so the dialog's save button can call this instance's requestSave and
   * receive its result.
   */
  public static void show(Activity activity, boolean wechat) { fragment(activity).showCode(wechat); }

  private static DonationSupport fragment(Activity activity) {
    DonationSupport fragment =
        (DonationSupport) activity.getFragmentManager().findFragmentByTag(TAG);
    if (fragment == null) {
      fragment = new DonationSupport();
      activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
      // Runs the add at once so the returned fragment is already attached and getActivity() works
      // in the caller's next call.
      activity.getFragmentManager().executePendingTransactions();
    }
    return fragment;
  }

  /** Bundled contribution QR (assets/donation/); nothing is added when the asset cannot be decoded. */
  static void inline(Activity activity, LinearLayout card, boolean wechat, int primary) {
    // The boolean picks one asset, label and id together; the id suffixes the view tags so views
    // for each code can be told apart when looking them up.
    String asset = wechat ? "donation/wechat.png" : "donation/alipay.jpg";
    String label = wechat ? "微信" : "支付宝";
    String id = wechat ? "wechat" : "alipay";
    float density = activity.getResources().getDisplayMetrics().density;
    // Converts dp to pixels by rounding; at density 2.0, 14dp gives a 28px pad and the title's
    // bottom padding is 14px.
    int pad = Math.round(14f * density);
    TextView title = new TextView(activity);
    title.setText(label);
    title.setTextSize(15);
    title.setTextColor(primary);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setPadding(pad, pad, pad, pad / 2);
    title.setTag("donation.title." + id);
    card.addView(title);
    // The title is added before decoding, so a failed decode leaves the title in the card with no
    // image or save button.
    Bitmap bitmap = null;
    try (InputStream stream = activity.getAssets().open(asset)) {
      bitmap = BitmapFactory.decodeStream(stream);
    } catch (IOException ignored) {}
    if (bitmap == null) return;
    ImageView image = new ImageView(activity);
    image.setImageBitmap(bitmap);
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(label + "打赏二维码");
    image.setTag("donation.code." + id);
    // Fixed 220dp width (440px at density 2.0) with adjustViewBounds, so the height follows the
    // image's aspect ratio.
    LinearLayout.LayoutParams imageParams =
        new LinearLayout.LayoutParams(Math.round(220f * density), LinearLayout.LayoutParams.WRAP_CONTENT);
    imageParams.gravity = Gravity.CENTER_HORIZONTAL;
    card.addView(image, imageParams);
    TextView save = new TextView(activity);
    save.setText("保存到相册");
    save.setTextSize(13);
    save.setTextColor(0xFF0A84FF);
    save.setGravity(Gravity.CENTER);
    int hPad = Math.round(16f * density);
    int vPad = Math.round(6f * density);
    save.setPadding(hPad, vPad, hPad, vPad);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0x1F0A84FF);
    bg.setCornerRadius(100f * density);
    save.setBackground(bg);
    save.setTag("donation.save." + id);
    save.setContentDescription("把" + label + "收款码保存到相册");
    // The listener captures the activity and asset, so a tap saves the original asset bytes rather
    // than the decoded bitmap.
    save.setOnClickListener(v -> saveToGallery(activity, asset, label));
    LinearLayout.LayoutParams saveParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    saveParams.gravity = Gravity.CENTER_HORIZONTAL;
    saveParams.topMargin = Math.round(8f * density);
    saveParams.bottomMargin = pad / 2;
    card.addView(save, saveParams);
  }

  static void saveToGallery(Activity activity, String asset, String label) {
    // MediaStore's RELATIVE_PATH and IS_PENDING columns need API 29, so older versions fall back
    // to the fragment's document-creation sheet.
    if (Build.VERSION.SDK_INT < 29) {
      fragment(activity).requestSave(asset, label);
      return;
    }
    // Write on a background thread; Handler bridges back so Toast always runs on main.
    Context appCtx = activity.getApplicationContext();
    // The extension picks both the MIME type and the file suffix; any asset not ending in .png is
    // treated as JPEG.
    boolean isPng = asset.endsWith(".png");
    new Thread(
            () -> {
              ContentResolver resolver = appCtx.getContentResolver();
              ContentValues values = new ContentValues();
              // The millisecond timestamp keeps each saved name distinct, so repeated saves add
              // new entries.
              values.put(MediaStore.Images.Media.DISPLAY_NAME,
                  "SoldaLia-" + label + "打赏码-" + System.currentTimeMillis()
                      + (isPng ? ".png" : ".jpg"));
              values.put(MediaStore.Images.Media.MIME_TYPE,
                  isPng ? "image/png" : "image/jpeg");
              values.put(MediaStore.Images.Media.RELATIVE_PATH,
                  Environment.DIRECTORY_PICTURES + "/SoldaLia");
              // Marks the entry pending so it is hidden from other apps until the copy finishes
              // and the flag is cleared.
              values.put(MediaStore.Images.Media.IS_PENDING, 1);
              Uri item = null;
              boolean ok = false;
              try {
                item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert may return null, so this is thrown to reach the cleanup path with no row
                // created.
                if (item == null) throw new IOException("No gallery entry");
                try (InputStream stream = appCtx.getAssets().open(asset);
                    OutputStream out = resolver.openOutputStream(item, "w")) {
                  if (out == null) throw new IOException("No output stream");
                  byte[] buffer = new byte[8192];
                  for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                // Clears the values first so the update changes only IS_PENDING and no other
                // column.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
                ok = true;
              } catch (IOException | RuntimeException e) {
                // Deletes the half-written pending row so a failed copy leaves no broken entry in
                // the gallery; a failed delete is ignored so the failure toast still shows.
                if (item != null) {
                  try {
                    resolver.delete(item, null, null);
                  } catch (RuntimeException ignored) {}
                }
              }
              String message =
                  ok
                      ? "已保存到相册，打开" + label + "扫一扫从相册选择即可"
                      : "保存失败，请检查剩余空间后重试";
              // The work runs off the main thread, so the toast is posted to the main looper.
              new Handler(Looper.getMainLooper())
                  .post(() -> Toast.makeText(appCtx, message, Toast.LENGTH_LONG).show());
            },
            "donation-gallery")
        .start();
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Restores the saved asset after recreation so a sheet result that arrives later can still be
    // matched to its asset.
    if (state != null) pendingAsset = state.getString("pendingAsset");
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves the path even when it is null, which restores to no pending save.
    state.putString("pendingAsset", pendingAsset);
  }

  /**
   * Rounds dp to pixels with the current display density; it needs the fragment to be attached.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Decodes the asset first so a missing or undecodable image shows a toast instead of an empty
   * dialog.
   */
  private void showCode(boolean wechat) {
    Activity activity = getActivity();
    String asset = wechat ? "donation/wechat.png" : "donation/alipay.jpg";
    String label = wechat ? "微信" : "支付宝";
    Bitmap bitmap;
    try (InputStream stream = activity.getAssets().open(asset)) {
      bitmap = BitmapFactory.decodeStream(stream);
      if (bitmap == null) throw new IOException("Invalid image");
    } catch (IOException e) {
      Toast.makeText(activity, "二维码加载失败，请稍后重试", Toast.LENGTH_LONG).show();
      return;
    }
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(8), dp(16), dp(16));
    ImageView image = new ImageView(activity);
    image.setImageBitmap(bitmap);
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(label + "打赏二维码");
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the code fills the dialog
    // width.
    root.addView(image, new LinearLayout.LayoutParams(-1, -2));
    TextView note = new TextView(activity);
    note.setText("保存原图到本机后，打开" + label + "扫一扫，从相册选择二维码。\n开发不易，你的支持让更新更有动力～打赏完全自愿。");
    note.setTextSize(14);
    note.setPadding(0, dp(12), 0, 0);
    root.addView(note);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(root);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(label + " · 打赏作者")
            .setView(scroll)
            .setNegativeButton("关闭", null)
            .setPositiveButton("保存到本地", null)
            .create();
    // Sets the save listener after show, on the button itself, so a tap starts the save without
    // dismissing the dialog, unlike a listener passed to the builder.
    dialog.setOnShowListener(
        d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> requestSave(asset, label)));
    dialog.show();
  }

  private void requestSave(String asset, String label) {
    if (pendingAsset != null) return; // A system file-creation sheet is already open.
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    create.addCategory(Intent.CATEGORY_OPENABLE);
    create.setType(asset.endsWith(".png") ? "image/png" : "image/jpeg");
    create.putExtra(Intent.EXTRA_TITLE,
        "SoldaLia-" + label + "打赏码" + (asset.endsWith(".png") ? ".png" : ".jpg"));
    // Set before launching so the guard above holds while the sheet is open.
    pendingAsset = asset;
    try {
      startActivityForResult(create, SAVE_CODE);
    } catch (ActivityNotFoundException e) {
      // Resets the path when no app can handle the intent, so a later tap may try again.
      pendingAsset = null;
      Toast.makeText(getActivity(), "无法打开系统保存窗口，请检查系统文件应用是否启用", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Receives the sheet's result and copies the remembered asset to the URI the user picked.
   */
  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != SAVE_CODE) return;
    String asset = pendingAsset;
    // Cleared before the result checks, so a cancelled sheet also frees requestSave for another
    // attempt.
    pendingAsset = null;
    Uri target = data == null ? null : data.getData();
    // Copies only when the user confirmed, a target URI came back and an asset was pending; any
    // other case returns silently.
    if (result != Activity.RESULT_OK || target == null || asset == null) return;
    Activity activity = getActivity();
    // Takes the application context so the thread does not hold the activity.
    Context appCtx = activity.getApplicationContext();
    new Thread(
            () -> {
              boolean ok;
              try (InputStream stream = appCtx.getAssets().open(asset);
                  OutputStream out = appCtx.getContentResolver().openOutputStream(target, "w")) {
                if (out == null) throw new IOException("No output stream");
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // Flushes before the try closes the stream, so write errors are caught here and
                // reported as a failure.
                out.flush();
                ok = true;
              } catch (IOException | SecurityException e) {
                ok = false;
              }
              String message = ok ? "二维码已保存到所选位置，可在扫一扫中选择原图" : "保存失败，请检查目录权限和剩余空间后重试";
              // As in saveToGallery, the result toast is posted back to the main looper.
              new Handler(Looper.getMainLooper())
                  .post(() -> Toast.makeText(appCtx, message, Toast.LENGTH_LONG).show());
            },
            "donation-save")
        .start();
  }
}
