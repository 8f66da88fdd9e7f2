/*
 * Keeps the user's quick phrases, each a lowercase code paired with a one-line text, in the
 * "learning" SharedPreferences under PREF_KEY as lines of code, tab and text. parse and serialize
 * normalize, validate and deduplicate entries by code and text together, and keep at most 500.
 * load caches the last raw string and its parsed list in volatile statics. The editing methods
 * copy the loaded list, change the copy and pass it to save, which also increments the
 * "generation" counter.
 */
package com.soldalia.ime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class QuickPhrases {
  static final String PREF_KEY = "quickPhrases";
  /**
   * Codes are 1 to 32 lowercase ASCII letters after normalization.
   */
  private static final Pattern CODE = Pattern.compile("[a-z]{1,32}");
  // Last stored raw value and its parsed list.
  private static volatile String cachedRaw;
  private static volatile List<Item> cachedParsed = Collections.emptyList();

  private QuickPhrases() {
  }

  static final class Item {
    final String code;
    final String text;

    Item(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  static String normalizeCode(String code) {
    return code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
  }

  static String normalizeText(String text) {
    if (text == null) {
      return "";
    }
    // Tabs and line breaks become spaces, so a text can never break the stored line and tab
    // format.
    return text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
  }

  static boolean validCode(String code) {
    return CODE.matcher(normalizeCode(code)).matches();
  }

  static boolean validText(String text) {
    String normalized = normalizeText(text);
    // Text must be non-empty, at most 128 code points, and pass FontSettings.hasVisibleText.
    return !normalized.isEmpty()
        && normalized.codePointCount(0, normalized.length()) <= 128
        && FontSettings.hasVisibleText(normalized);
  }

  static List<Item> parse(String raw) {
    if (raw == null || raw.isEmpty()) {
      return Collections.emptyList();
    }
    LinkedHashMap<String, Item> phrases = new LinkedHashMap<>();
    // One "code<TAB>text" entry per line.
    for (String line : raw.split("\n")) {
      int tab = line.indexOf('\t');
      // A tab at index 0 means an empty code, and a tab as the last character means an empty text:
      // "ab\t" has its tab at 2 with length 3, so it is skipped.
      if (tab <= 0 || tab >= line.length() - 1) {
        continue;
      }
      String code = normalizeCode(line.substring(0, tab));
      String text = normalizeText(line.substring(tab + 1));
      if (!validCode(code) || !validText(text)) {
        continue;
      }
      // The key joins code and text, so one code may map to several texts and only exact pairs
      // count as duplicates.
      String key = code + "\t" + text;
      // The first 500 distinct pairs in line order are kept; later ones are dropped.
      if (!phrases.containsKey(key) && phrases.size() < 500) {
        phrases.put(key, new Item(code, text));
      }
    }
    return Collections.unmodifiableList(new ArrayList<>(phrases.values()));
  }

  static String serialize(List<Item> phrases) {
    if (phrases == null || phrases.isEmpty()) {
      return "";
    }
    StringBuilder value = new StringBuilder();
    LinkedHashMap<String, Boolean> seen = new LinkedHashMap<>();
    for (Item phrase : phrases) {
      if (phrase == null || !validCode(phrase.code) || !validText(phrase.text)) {
        continue;
      }
      String code = normalizeCode(phrase.code);
      String text = normalizeText(phrase.text);
      String key = code + "\t" + text;
      // seen.size() is checked after the insert, so the 501st distinct pair makes it 501 and is
      // not written.
      if (seen.putIfAbsent(key, Boolean.TRUE) == null && seen.size() <= 500) {
        value.append(code).append('\t').append(text).append('\n');
      }
    }
    return value.toString();
  }

  static List<Item> load(Context context) {
    // Reparse only when the stored value changed.
    String raw = context.getSharedPreferences("learning", Context.MODE_PRIVATE)
        .getString(PREF_KEY, "");
    // The cached list is unmodifiable and shared; addOrUpdate and remove copy it before editing.
    if (raw.equals(cachedRaw)) {
      return cachedParsed;
    }
    List<Item> parsed = parse(raw);
    cachedParsed = parsed;
    cachedRaw = raw;
    return parsed;
  }

  static void save(Context context, List<Item> phrases) {
    SharedPreferences prefs =
        context.getSharedPreferences("learning", Context.MODE_PRIVATE);
    prefs.edit()
        .putString(PREF_KEY, serialize(phrases))
        .putLong("generation", prefs.getLong("generation", 0L) + 1L)
        .apply();
  }

  static boolean addOrUpdate(Context context, int index, String code, String text) {
    String normalizedCode = normalizeCode(code);
    String normalizedText = normalizeText(text);
    if (!validCode(normalizedCode) || !validText(normalizedText)) {
      return false;
    }
    ArrayList<Item> phrases = new ArrayList<>(load(context));
    Item replacement = new Item(normalizedCode, normalizedText);
    // A valid index replaces that entry in place, then removes other identical pairs. Scanning
    // backward keeps the unvisited indices stable. Any other index, such as -1, appends instead.
    if (index >= 0 && index < phrases.size()) {
      phrases.set(index, replacement);
      for (int i = phrases.size() - 1; i >= 0; i--) {
        if (i != index && phrases.get(i).code.equals(normalizedCode)
            && phrases.get(i).text.equals(normalizedText)) {
          phrases.remove(i);
        }
      }
    } else {
      // Drop an identical entry, then append the new one at the end.
      phrases.removeIf(p -> p.code.equals(normalizedCode)
          && p.text.equals(normalizedText));
      // The cap is checked after duplicates are dropped, so re-adding an existing pair succeeds
      // even at 500 entries.
      if (phrases.size() >= 500) {
        return false;
      }
      phrases.add(replacement);
    }
    save(context, phrases);
    return true;
  }

  static void remove(Context context, int index) {
    ArrayList<Item> phrases = new ArrayList<>(load(context));
    // An out-of-range index leaves the stored value unchanged.
    if (index >= 0 && index < phrases.size()) {
      phrases.remove(index);
      save(context, phrases);
    }
  }

  static String summary(Context context) {
    int count = load(context).size();
    // Returns an empty string when there are no phrases, otherwise a count label.
    return count == 0 ? "" : "已添加 " + count + " 条";
  }
}
