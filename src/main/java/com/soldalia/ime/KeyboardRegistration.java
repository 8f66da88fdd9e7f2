/*
 * Keeps this keyboard's registered subtypes in step with the profile order saved in the
 * "appearance" preferences. synchronize turns the saved enabled profile indices into a full order,
 * with every other profile index appended after them. It registers new subtypes only when matches
 * finds the installed list differs in count, id or stored position. subtypes builds that list from
 * the subtype elements of the input_method XML resource and tags each one with its 1-based
 * position. On Android 14 and later, only the saved profiles are then marked as explicitly
 * enabled.
 */
package com.soldalia.ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KeyboardRegistration extends BroadcastReceiver {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";
  private static final String ORDER = "glassLayoutPosition";

  @Override public void onReceive(Context context, Intent intent) {
    // Only the replacement of this app's own package is handled; the work is handed to
    // KeyboardProfiles.synchronize.
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) KeyboardProfiles.synchronize(context);
  }

  static void synchronize(Context context) {
    InputMethodManager manager = context.getSystemService(InputMethodManager.class);
    InputMethodInfo keyboard = KeyboardProfiles.inputMethod(context, false);
    // With no input method manager or no entry for this keyboard there is nothing to register, so
    // it returns without error.
    if (manager == null || keyboard == null) return;
    List<Integer> enabled = KeyboardProfiles.ordered(context.getSharedPreferences("appearance", Context.MODE_PRIVATE));
    // Disabled profiles stay registered, placed after the enabled ones; with four IDS and enabled
    // [2, 0], order becomes [2, 0, 1, 3].
    List<Integer> order = new ArrayList<>(enabled);
    for (int i = 0; i < KeyboardProfiles.IDS.length; i++) {
      if (!order.contains(i)) order.add(i);
    }
    // Re-registration is skipped when the installed subtypes already match, so an unchanged order
    // causes no system call.
    if (!matches(keyboard, order)) {
      manager.setAdditionalInputMethodSubtypes(keyboard.getId(), subtypes(context, order));
    }
    // This uses enabled rather than order, so profiles missing from the saved list are registered
    // but not explicitly enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      int[] currentlyEnabled = new int[enabled.size()];
      for (int i = 0; i < currentlyEnabled.length; i++) {
        currentlyEnabled[i] = KeyboardProfiles.SUBTYPE_IDS[enabled.get(i)];
      }
      manager.setExplicitlyEnabledInputMethodSubtypes(keyboard.getId(), currentlyEnabled);
    }
  }

  private static boolean matches(InputMethodInfo keyboard, List<Integer> order) {
    // The check fails on a count difference, on a subtype whose hashCode is not the SUBTYPE_IDS
    // entry for that slot, or on a glassLayoutPosition extra value other than the 1-based slot.
    if (keyboard.getSubtypeCount() != order.size()) return false;
    for (int position = 0; position < order.size(); position++) {
      InputMethodSubtype subtype = keyboard.getSubtypeAt(position);
      if (subtype.hashCode() != KeyboardProfiles.SUBTYPE_IDS[order.get(position)]) return false;
      String expected = Integer.toString(position + 1);
      if (!expected.equals(subtype.getExtraValueOf(ORDER))) return false;
    }
    return true;
  }

  // Invisible word joiners in front of the label keep the system picker in the chosen order.
  static String legacyPickerLabel(String label, int position) {
    // Position 3 gives two U+2060 marks, then U+200B, then the label, while position 1 gives only
    // U+200B. That is exactly label.length() + position characters, the capacity reserved here.
    StringBuilder marker = new StringBuilder(label.length() + position);
    for (int i = 1; i < position; i++) marker.append('\u2060');
    return marker.append('\u200B').append(label).toString();
  }

  static InputMethodSubtype[] subtypes(Context context, List<Integer> order) {
    // Slots follow order, so each built subtype lands at the index its id holds in order, whatever
    // its place in the XML.
    InputMethodSubtype[] subtypes = new InputMethodSubtype[order.size()];
    try (XmlResourceParser parser = context.getResources().getXml(R.xml.input_method)) {
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() != XmlPullParser.START_TAG || !"subtype".equals(parser.getName())) continue;
        String mode = parser.getAttributeValue(ANDROID, "imeSubtypeMode");
        String extraValue = parser.getAttributeValue(ANDROID, "imeSubtypeExtraValue");
        String languageTag = parser.getAttributeValue(ANDROID, "languageTag");
        int subtypeId = parser.getAttributeIntValue(ANDROID, "subtypeId", 0);
        int slot;
        for (slot = 0; slot < order.size(); slot++) {
          if (subtypeId == KeyboardProfiles.SUBTYPE_IDS[order.get(slot)]) break;
        }
        // An XML subtype whose id is not in order is skipped; if two elements share an id, the
        // later one overwrites the slot.
        if (slot == order.size()) continue;
        int position = slot + 1;
        String label = context.getString(parser.getAttributeResourceValue(ANDROID, "label", 0));
        String legacyLabel = legacyPickerLabel(label, position);
        InputMethodSubtype.InputMethodSubtypeBuilder builder = new InputMethodSubtype.InputMethodSubtypeBuilder()
            .setSubtypeId(subtypeId)
            .setSubtypeMode(mode)
            .setLanguageTag(languageTag == null ? "" : languageTag)
            .setIsAsciiCapable(parser.getAttributeBooleanValue(ANDROID, "isAsciiCapable", false));
        // Extra value "a" at position 2 becomes "a,glassLayoutPosition=2", the value that matches
        // later reads back.
        String orderedExtraValue = extraValue + "," + ORDER + "=" + position;
        // Android 14 and later take the marked label as a direct name override. Older versions get
        // a name resource, with the marked label supplied through the platform's
        // UntranslatableReplacementStringInSubtypeName extra value key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          builder.setSubtypeNameOverride(legacyLabel).setSubtypeExtraValue(orderedExtraValue);
        } else {
          builder.setSubtypeNameResId(R.string.keyboard_ranked_name).setSubtypeExtraValue(
              orderedExtraValue + ",UntranslatableReplacementStringInSubtypeName=" + legacyLabel);
        }
        // API 36 also gets the plain label, without the ordering marks. The method is newer than the
        // Android 15 classes this builds against, so it is looked up by name.
        if (Build.VERSION.SDK_INT >= 36) try {
          builder.getClass().getMethod("setLayoutLabelNonLocalized", CharSequence.class).invoke(builder, label);
        } catch (ReflectiveOperationException exception) {
          // A missing or failing method on API 36 stops the whole build, not just this label.
          throw new IllegalStateException("Cannot set keyboard layout label", exception);
        }
        subtypes[slot] = builder.build();
      }
    } catch (IOException | XmlPullParserException exception) {
      throw new IllegalStateException("Cannot read keyboard subtype definitions", exception);
    }
    // Any entry of order with no matching XML subtype leaves a null slot, so the build fails
    // rather than return a partial list.
    for (InputMethodSubtype subtype : subtypes) {
      if (subtype == null) throw new IllegalStateException("Missing keyboard subtype definition");
    }
    return subtypes;
  }
}
