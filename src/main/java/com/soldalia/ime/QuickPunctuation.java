/*
 * Picks the punctuation symbol for each press. A press within INTERVAL_MS of the last one, at the
 * cursor recorded after it, with the previous symbol still just before the cursor, cycles to the
 * next symbol and replaces the previous one. Any other press starts again at the first symbol.
 * Callers report each outcome through applied, which records the state the next press is compared
 * against.
 */
package com.soldalia.ime;

final class QuickPunctuation {
  static final long INTERVAL_MS = 600L;
  private final String[] symbols;
  private String previous = "";
  private long time;
  private int cursor = -1;
  private int index;

  static final class Edit {
    final String text;
    final int deleteLength;

    Edit(String text, int deleteLength) {
      this.text = text;
      this.deleteLength = deleteLength;
    }
  }

  QuickPunctuation() {
    this(new String[] {
        "\uFF0C", "\u3002", "\uFF1F", "\uFF01",
        "\u3001", "\uFF1B", "\uFF1A", "\u2026\u2026"});
  }

  QuickPunctuation(String[] symbols) {
    if (symbols == null || symbols.length == 0) {
      throw new IllegalArgumentException("Missing punctuation");
    }
    this.symbols = symbols.clone();
  }

  String previous() {
    return previous;
  }

  void reset() {
    previous = "";
    time = 0L;
    cursor = -1;
    index = 0;
  }

  Edit next(long now, int currentCursor, boolean collapsedSelection,
      CharSequence before) {
    // now >= time rejects a timestamp earlier than the recorded one.
    boolean cycle = !previous.isEmpty() && now >= time && now - time <= INTERVAL_MS
        && currentCursor >= 0 && currentCursor == cursor && collapsedSelection
        && before != null && previous.contentEquals(before);
    index = cycle ? (index + 1) % symbols.length : 0;
    // Each symbol is tried at most once. If SymbolBlocklist blocks all of them, an empty Edit is
    // returned, which PunctuationEditor.apply rejects.
    for (int attempted = 0; attempted < symbols.length; attempted++) {
      if (!SymbolBlocklist.blocks(symbols[index])) {
        return new Edit(symbols[index], cycle ? previous.length() : 0);
      }
      index = (index + 1) % symbols.length;
    }
    return new Edit("", 0);
  }

  Edit select(String text, int currentCursor, boolean collapsedSelection, CharSequence before) {
    boolean replace = !previous.isEmpty() && currentCursor >= 0
        && currentCursor == cursor && collapsedSelection
        && before != null && previous.contentEquals(before);
    return new Edit(text, replace ? previous.length() : 0);
  }

  void applied(long now, int originalCursor, Edit edit, boolean ok) {
    if (!ok) {
      reset();
      return;
    }
    previous = edit.text;
    time = now;
    // With original cursor 10, replacing a one-character symbol with a two-character one gives 10
    // - 1 + 2 = 11.
    cursor = originalCursor < 0 ? -1 : originalCursor - edit.deleteLength + edit.text.length();
  }
}
