/*
 * Declares JNI entry points into native code, and the static block loads both libraries when the
 * class is first initialized. createSession returns a long handle, and most methods take such a
 * handle as sessionId. Candidates and state come back as string arrays, and scores as a double
 * array.
 */
package com.soldalia.ime;

/** JNI bindings for the Rime engine. */
final class RimeNative {
  static {
    // System.loadLibrary throws UnsatisfiedLinkError if a library cannot be found, so a missing
    // library fails class initialization.
    System.loadLibrary("rime");
    System.loadLibrary("soldalia_rime");
  }

  private RimeNative() {}

  static native boolean initialize(String sharedDirectory, String userDirectory);
  static native long createSession(String schemaId);
  static native String runtimeStatus(long sessionId);
  static native void destroySession(long sessionId);
  static native boolean setInput(long sessionId, String input);
  static native boolean processKey(long sessionId, int keyCode, int modifiers);
  static native void setHostContext(long sessionId, String hostText);
  static native void setTouchPoints(long sessionId, String encodedPoints);
  static native String[] nextCharacters(long sessionId, String input, int limit);
  static native double[] scoreTexts(long sessionId, String previousText, String[] candidates);
  static native void beginBackgroundDecode();
  static native boolean endBackgroundDecode();
  static native void signalInputChange();
  static native boolean commit(long sessionId);
  static native boolean selectCandidate(long sessionId, int index);
  static native void clear(long sessionId);
  static native String confirmedText(long sessionId);
  static native String[] readCandidates(long sessionId, int limit);
  static native String[] readState(long sessionId, int limit);
  static native void setOption(long sessionId, String option, boolean state);
  static native void selectSyllable(long sessionId, String syllable);
  /**
   * Writes the user dictionary dictName as a text snapshot to path, or with restore true merges
   * such a snapshot from path into it.
   */
  static native boolean transferDictionary(String dictName, String path, boolean restore);
}
