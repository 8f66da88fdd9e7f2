/*
 * Extracts a short, filtered backtrace of the crashed thread from a protobuf wire-format stream,
 * reading at most 2 MiB. A first pass finds the crashed thread id, and a second pass finds the
 * matching top-level thread message. threadFrames then turns up to 16 of that thread's frame
 * messages into one-line strings. varint, message, skip and advance move a shared ByteBuffer
 * position forward and throw EOFException or IOException on truncated or malformed data, which
 * frames passes on to its caller.
 */
package com.soldalia.ime;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NativeCrashTrace {
  private static final int MAX_FRAMES = 16, MAX_TRACE_BYTES = 2_097_152;
  private static final int VARINT = 0, BYTES = 2;
  static List<String> frames(InputStream input) throws IOException {
    ByteArrayOutputStream bounded = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
    while (bounded.size() < MAX_TRACE_BYTES) {
      // Each read is capped by the remaining budget, so at most MAX_TRACE_BYTES are kept and the
      // rest of the stream is left unread.
      int count = input.read(buffer, 0, Math.min(buffer.length, MAX_TRACE_BYTES - bounded.size()));
      if (count <= 0) break; bounded.write(buffer, 0, count);
    }
    ByteBuffer buf = ByteBuffer.wrap(bounded.toByteArray());
    // Field 6 (varint) holds the id of the crashed thread.
    int crashed = 0; while (buf.hasRemaining()) {
      // A tag is the field number shifted left three bits plus the wire type, so 48 is field 6 as
      // a varint.
      int tag = (int) varint(buf); if (tag == 48) { crashed = (int) varint(buf); break; }
      skip(buf, tag);
    }
    // A missing or non-positive id yields no frames; the cast to Buffer calls the base rewind
    // method, so the code also links where ByteBuffer has no override of its own.
    if (crashed <= 0) return Collections.emptyList(); ((Buffer) buf).rewind();
    // Field 16 (length-delimited) is a thread entry: id in field 1, backtrace in field 2.
    while (buf.hasRemaining()) {
      // 130 is field 16 with wire type 2, and 8 and 18 below are fields 1 and 2 of the thread
      // message.
      int tag = (int) varint(buf); if (tag != 130) { skip(buf, tag); continue; }
      ByteBuffer thread = message(buf), backtrace = null; int id = 0;
      while (thread.hasRemaining()) {
        int field = (int) varint(thread); if (field == 8) id = (int) varint(thread);
        else if (field == 18) backtrace = message(thread); else skip(thread, field);
      }
      // Returns the first thread whose id matches; a matching entry without a backtrace is passed
      // over.
      if (id == crashed && backtrace != null) return threadFrames(backtrace, crashed);
    }
    return Collections.emptyList();
  }
  private static List<String> threadFrames(ByteBuffer buf, int tid) throws IOException {
    List<String> frames = new ArrayList<>();
    while (buf.hasRemaining() && frames.size() < MAX_FRAMES) {
      int tag = (int) varint(buf);
      // Tag 34 is field 4, one frame each, and the frame number is its position among kept frames,
      // giving for example " tid=42 frame=0 library=... relative_pc=0x1f".
      if (tag == 34) frames.add(" tid=" + tid + " frame=" + frames.size() + frame(message(buf)));
      else skip(buf, tag);
    }
    return frames;
  }
  private static String frame(ByteBuffer buf) throws IOException {
    long pc = 0; String library = "unknown", symbol = "", build = "";
    while (buf.hasRemaining()) {
      int tag = (int) varint(buf);
      // Fields 1, 6, 4 and 8 give the pc, library path, symbol and build id; strings that fail
      // their whitelist patterns become unknown or are dropped, so only those characters reach the
      // output.
      if (tag == 8) pc = varint(buf);
      else if (tag == 50) {
        String path = text(buf); int slash = path.lastIndexOf('/');
        path = slash >= 0 ? path.substring(slash + 1) : path;
        library = path.matches("[A-Za-z0-9_.+-]{1,100}\\.(?:so|apk|dex|oat|odex|jar)") ? path : "unknown";
      } else if (tag == 34) { symbol = text(buf); if (!symbol.matches("[A-Za-z0-9_.$:()<>~,&*+ =-]{1,160}")) symbol = ""; }
      else if (tag == 66) { build = text(buf); if (!build.matches("[A-Fa-f0-9]{4,80}")) build = ""; }
      else skip(buf, tag);
    }
    return " library=" + library + " relative_pc=0x" + Long.toHexString(pc)
        + (build.isEmpty() ? "" : " build_id=" + build) + (symbol.isEmpty() ? "" : " symbol=" + symbol);
  }
  private static String text(ByteBuffer buffer) throws IOException {
    // A string longer than 2048 bytes is still consumed but returned empty.
    ByteBuffer value = message(buffer); if (value.remaining() > 2048) return "";
    byte[] bytes = new byte[value.remaining()]; value.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
  private static long varint(ByteBuffer buffer) throws IOException {
    long value = 0; for (int shift = 0; shift < 64; shift += 7) {
      if (!buffer.hasRemaining()) throw new EOFException();
      // Each byte carries seven payload bits, lowest group first, and a set high bit means more
      // bytes follow; running past ten bytes is an error.
      int part = buffer.get(); value |= ((long) (part & 0x7f)) << shift; if ((part & 0x80) == 0) return value;
    }
    throw new IOException("Invalid varint");
  }
  private static ByteBuffer message(ByteBuffer buffer) throws IOException {
    // The slice shares content with the outer buffer, and advance checks the length against what
    // remains before the limit is applied.
    long length = varint(buffer); ByteBuffer clone = buffer.slice(); advance(buffer, length);
    ((Buffer) clone).limit((int) length); return clone;
  }
  private static void skip(ByteBuffer buffer, int tag) throws IOException {
    // Group wire types 3 and 4, and any other unknown type, stop parsing.
    switch (tag & 7) { case VARINT: varint(buffer); break; case BYTES: advance(buffer, varint(buffer)); break;
      case 1: advance(buffer, 8); break; case 5: advance(buffer, 4); break; default: throw new IOException("Unexpected wire type"); }
  }
  private static void advance(ByteBuffer buffer, long count) throws IOException {
    if (count < 0 || count > buffer.remaining()) throw new EOFException(); ((Buffer) buffer).position(buffer.position() + (int) count);
  }
}
