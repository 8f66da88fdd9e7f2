/*
 * Exports and restores the keyboard's preferences from three SharedPreferences groups as one JSON
 * object, with every key filtered through a type schema. snapshot reads each group and keeps only
 * keys the schema classifies. It turns string sets into sorted arrays, adds the improvement-plan
 * flag and validates the result before returning it. apply removes schema keys that the backup
 * lacks, writes the backup's values and commits each group. It then refreshes the diagnostics,
 * input-report, profile and backdrop state that depend on those preferences.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Schema-validated preference snapshot. Keys outside the schema are never exported. */
final class BackupSettings {
  /**
   * Each kind selects both the JSON value class that validate accepts and the SharedPreferences
   * putter that apply uses.
   */
  private enum Kind { TOGGLE, NUMBER, TEXT, SET }
  private static final String[] GROUPS = {"appearance", "settings_ui", "handwriting-samples"};
  private static final Set<String> BOOLEANS = keys(
      "dark appAppearance appSend systemFont sound vibration soundEffectV2 soundEffectV3 "
          + "keyBubble learning quickPaste iosPalette englishCaps idleCandidates emojiSuggestions "
          + "pinyinCorrection fuzzyPinyin aiInputAssist qwertyNumberRow glide dictation translation "
          + "translationPaused shiftTranslation ninePinyinTranslation adaptiveBackdrop "
          + "automaticDiagnosticsUpload anonymousReportsUpload diagnosticLoggingEnabled "
          + "systemHasSwitcher dockGlassStyle aiComposeInput "
          + "themeSkin.fillKeys themeSkin.transparent themeEffect.edgeBeam expanded.apps");
  private static final Set<String> INTEGERS = keys(
      "height "
          + "glass keyTransparency backgroundBlurAmount panelTopRadius keyBubbleSize keyboardFontLevel "
          + "keyboardFontWeight candidateFontLevel candidateFontWeight soundEffect soundVolume "
          + "soundFollowVolume "
          + "vibrationStrength oneHandWidth handwritingExtra handwritingExtraLand keyBackground "
          + "candidateBackground keyTouchColor themeSkin.intensity themeSkin.sound "
          + "bottomConfigVersion "
          + "glassConfigVersion "
          + "removedOptionsVersion");
  private static final Set<String> STRINGS = keys(
      "keyboardOrder "
          + "defaultProfile profile oneHandMode oneHandSide returnSendMode "
          + "bottomLeft bottomCenter bottomRight soundMode vibrationMode keyBubbleStyle "
          + "qwertyNumberRowMode dictationLangMode dictationNumberZh dictationNumberEn "
          + "translationTarget themeSkin.style themeSkin.motion themeSkin.press");

  /**
   * Splits on single spaces, so each name in the lists above becomes one exact-match key.
   */
  private static Set<String> keys(String value) { return new HashSet<>(Arrays.asList(value.split(" "))); }

  /**
   * Returns null for keys outside the schema, and every caller skips those keys. The settings_ui
   * and handwriting-samples groups return early and allow only their own keys. Order matters for
   * the rest: "geometry.spacing119.x" matches the toggle prefix before the general "geometry."
   * number rule. "themeColor.a.custom" is a TOGGLE, while "themeColor.a" is a NUMBER.
   */
  private static Kind kind(String group, String key) {
    if ("settings_ui".equals(group)) return "preview.collapsed".equals(key) ? Kind.TOGGLE : null;
    if ("handwriting-samples".equals(group)) return "custom".equals(key) ? Kind.TEXT
        : "index".equals(key) ? Kind.NUMBER : null;
    if (BOOLEANS.contains(key) || key.startsWith("keyboard.")
        || key.startsWith("footerMenu.") || key.startsWith("fuzzy.") || key.startsWith("appDark.")
        || key.startsWith("geometry.spacing119.")) return Kind.TOGGLE;
    if (key.startsWith("themeColor.") || key.startsWith("candidateBackground.")
        || key.startsWith("keyTouchColor.")) return key.endsWith(".custom") ? Kind.TOGGLE : Kind.NUMBER;
    if (INTEGERS.contains(key) || key.startsWith("geometry.")) return Kind.NUMBER;
    if (STRINGS.contains(key) || key.startsWith("functionKey.")
        || key.startsWith("appLabel.")) return Kind.TEXT;
    if ("sendPackages".equals(key)) return Kind.SET;
    return null;
  }

  static JSONObject snapshot(Context context) throws JSONException {
    JSONObject out = new JSONObject();
    for (String group : GROUPS) {
      JSONObject values = new JSONObject();
      // The stored values are kept as they are, so a value whose type disagrees with the schema is
      // caught by the validate call below.
      for (Map.Entry<String, ?> e : context.getSharedPreferences(group, Context.MODE_PRIVATE).getAll().entrySet()) {
        if (kind(group, e.getKey()) == null) continue;
        Object value = e.getValue();
        // Sorting gives the exported array a stable order; each member is cast to String.
        if (value instanceof Set) {
          TreeSet<String> sorted = new TreeSet<>();
          for (Object item : (Set<?>) value) sorted.add((String) item);
          value = new JSONArray(sorted);
        }
        values.put(e.getKey(), value);
      }
      out.put(group, values);
    }
    // True whenever any consent is recorded.
    out.put("improvementPlan", !ImprovementPlan.consent(context).isEmpty());
    // Runs on this method's own output, so a stored value of the wrong type, such as a Long under
    // a NUMBER key, makes snapshot throw instead of exporting it.
    validate(out);
    return out;
  }

  static void validate(JSONObject root) throws JSONException {
    // get throws if the flag is missing, so a root without it is rejected as well.
    if (!(root.get("improvementPlan") instanceof Boolean)) throw new JSONException("improvementPlan");
    for (String group : GROUPS) {
      JSONObject values = root.getJSONObject(group);
      for (Iterator<String> i = values.keys(); i.hasNext();) {
        String key = i.next();
        Kind schemaKind = kind(group, key);
        // Keys outside the schema are allowed in the input; apply ignores them too.
        if (schemaKind == null) continue;
        Object value = values.get(key);
        boolean typed = switch (schemaKind) {
          case TOGGLE -> value instanceof Boolean;
          // Only Integer passes, so a value that org.json parsed as a Long or Double is rejected.
          case NUMBER -> value instanceof Integer;
          case TEXT -> value instanceof String;
          case SET -> {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : null;
            if (array == null) yield false;
            for (int index = 0; index < array.length(); index++)
              if (!(array.get(index) instanceof String)) yield false;
            yield true;
          }
        };
        if (!typed) throw new JSONException("Invalid setting type: " + key);
      }
    }
  }

  static void apply(Context context, JSONObject root) throws Exception {
    // Captured before any write so that the checks after the commits can tell whether the restore
    // changed these settings.
    boolean diagnosticsUpload = DiagnosticLog.enabledInPrefs(context);
    boolean inputReports = InputReports.diagnosticsEnabled(context);
    for (String group : GROUPS) {
      SharedPreferences prefs = context.getSharedPreferences(group, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      JSONObject values = root.getJSONObject(group);
      // Only schema keys absent from the backup are removed; keys outside the schema stay as they
      // are.
      for (String currentKey : prefs.getAll().keySet()) {
        if (kind(group, currentKey) != null && !values.has(currentKey)) edit.remove(currentKey);
      }
      for (Iterator<String> i = values.keys(); i.hasNext();) {
        String key = i.next();
        Kind schemaKind = kind(group, key);
        if (schemaKind == null) continue;
        switch (schemaKind) {
          // These getters throw JSONException on values they cannot convert. Each group is
          // committed separately, so groups already committed stay written.
          case TOGGLE -> edit.putBoolean(key, values.getBoolean(key));
          case NUMBER -> edit.putInt(key, values.getInt(key));
          case TEXT -> edit.putString(key, values.getString(key));
          case SET -> {
            JSONArray array = values.getJSONArray(key);
            Set<String> set = new HashSet<>();
            for (int index = 0; index < array.length(); index++) set.add(array.getString(index));
            edit.putStringSet(key, set);
          }
        }
      }
      // commit is synchronous; a false result is reported as an IOException with a user-facing
      // message.
      if (!edit.commit()) throw new IOException("设置保存失败，请检查剩余空间后重试");
    }
    context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
    // Pushes the new value only when the restore actually flipped the stored setting.
    if (diagnosticsUpload != DiagnosticLog.enabledInPrefs(context)) {
      DiagnosticLog.setCollectionEnabled(context, DiagnosticLog.enabledInPrefs(context));
    }
    if (inputReports != InputReports.diagnosticsEnabled(context)) InputReports.diagnosticsSettingChanged();
    // These refreshes read the newly committed preferences, so they must follow every commit.
    KeyboardProfiles.synchronize(context);
    KeyboardProfiles.selectLayout(context, KeyboardProfiles.selected(context));
    AdaptiveBackdropSession.reconcileOnResume(context);
    // A restore can only turn the improvement plan off; it never enables it.
    if (!root.getBoolean("improvementPlan") && !ImprovementPlan.consent(context).isEmpty())
      ImprovementPlan.enable(context, false);
  }

  /**
   * Prevents instantiation, since the class holds only static members.
   */
  private BackupSettings() {}
}
