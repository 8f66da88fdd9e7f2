/*
 * Stores personal handwriting samples of single characters in one binary file in the app's private
 * files directory. add() and merge() each reread the whole file, drop the oldest samples to keep
 * at most PER_CHARACTER per character and LIMIT overall, and rewrite the file through write();
 * clear() deletes it. encode() turns raw strokes into the 0..255 point form that write() stores
 * and readBackup() parses back. version() combines the file's time and length with a counter
 * bumped on each successful write or clear, giving a value that changes whenever the memory does.
 */
package com.soldalia.ime;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** 个人手写样本记忆：保存在本机应用私有目录的文件中。 */
final class HandwritingMemory {
    static final int PER_CHARACTER = 3;
    static final int LIMIT = 1500;
    static final int MAX_POINTS = 64;
    static final String FILE = "handwriting-personal.bin";

    /**
     * Bumped only after a successful rename in write() and in clear(), so version() still changes
     * when a rewrite leaves the file's time and length as they were.
     */
    private static final AtomicLong WRITE_SEQ = new AtomicLong();

    private HandwritingMemory() {
    }

    static File file(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FILE);
    }

    /** 记忆版本：文件时间、长度或写入序号变化时随之改变。 */
    static long version(Context context) {
        File file = file(context);
        // A missing file contributes 0, so after clear() the version depends only on the counter.
        long stamp = file.isFile() ? file.lastModified() * 31 + file.length() : 0;
        return stamp * 31 + WRITE_SEQ.get();
    }

    /**
     * Accepts only one-character labels that are Han characters or ASCII letters and digits; for
     * example "a" and "7" pass, while "ab", "" and "é" do not.
     */
    static boolean learnable(String label) {
        if (label == null || label.length() != 1) {
            return false;
        }
        char c = label.charAt(0);
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN
                || (c < 0x80 && Character.isLetterOrDigit(c));
    }

    /**
     * Shares the class lock with add, merge and clear, so a read does not interleave with their
     * read-modify-write cycles.
     */
    static synchronized List<Entry> read(Context context) {
        ArrayList<Entry> entries = new ArrayList<>();
        File file = file(context);
        if (!file.isFile()) {
            return entries;
        }
        try {
            entries.addAll(readBackup(file));
        } catch (IOException ignored) {
            // A damaged, truncated or unreadable file yields no entries at all, never a partial
            // list.
        }
        return entries;
    }

    /** Parses a memory file, throwing on anything read() would treat as empty. */
    static List<Entry> readBackup(File file) throws IOException {
        ArrayList<Entry> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            // The header is the four ASCII bytes written by write() plus format byte 1.
            if (magic[0] != 'G' || magic[1] != 'K' || magic[2] != 'H' || magic[3] != 'W'
                    || in.readUnsignedByte() != 1) {
                throw new IOException("handwriting memory format");
            }
            // Counts outside 0..6000 are rejected before looping, and a file that ends early
            // raises IOException from the reads.
            int count = in.readInt();
            if (count < 0 || count > 6000) {
                throw new IOException("handwriting memory count " + count);
            }
            for (int i = 0; i < count; i++) {
                char value = in.readChar();
                int strokeCount = in.readUnsignedByte();
                float[][] strokes = new float[strokeCount][];
                for (int j = 0; j < strokeCount; j++) {
                    // Each stroke stores its point count in one byte, followed by one unsigned
                    // byte per coordinate, so a stroke of 3 points reads 6 values, each in 0..255.
                    int len = in.readUnsignedByte() * 2;
                    float[] stroke = new float[len];
                    for (int k = 0; k < len; k++) {
                        stroke[k] = in.readUnsignedByte();
                    }
                    strokes[j] = stroke;
                }
                entries.add(new Entry(value, strokes));
            }
        }
        return entries;
    }

    /**
     * Adds restored samples before the local ones, as older, then applies the same caps as add():
     * the newest PER_CHARACTER per character and LIMIT in all.
     */
    static synchronized void merge(Context context, List<Entry> restored) {
        List<Entry> entries = new ArrayList<>(restored);
        entries.addAll(read(context));
        HashMap<Character, Integer> kept = new HashMap<>();
        ArrayList<Entry> merged = new ArrayList<>();
        // Walks from the newest entry back, counting per character and prepending kept entries so
        // the original order survives; with two restored and two local samples of one character,
        // both local ones and the later restored one are kept and the earliest is dropped.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (kept.merge(entry.value, 1, Integer::sum) <= PER_CHARACTER) merged.add(0, entry);
        }
        // Trimming from the front drops the oldest samples first.
        while (merged.size() > LIMIT) {
            merged.remove(0);
        }
        write(context, merged);
    }

    /** 记录一个字的书写样本；每字保留最近 PER_CHARACTER 个，总数不超过 LIMIT。 */
    static synchronized void add(Context context, String label, List<float[]> unitStrokes) {
        // Unlearnable labels and empty or over-40-stroke input are turned away before any file
        // access.
        if (!learnable(label) || unitStrokes == null || unitStrokes.isEmpty() || unitStrokes.size() > 40) {
            return;
        }
        char value = label.charAt(0);
        float[][] strokes = encode(unitStrokes);
        // Null means encode found no usable points.
        if (strokes == null) {
            return;
        }
        List<Entry> entries = read(context);
        int perValue = 0;
        for (Entry entry : entries) {
            if (entry.value == value) {
                perValue++;
            }
        }
        // Removes the earliest samples of this character until fewer than PER_CHARACTER remain,
        // stepping i back because removal shifts the list; with 3 existing samples of 'a', the
        // first goes and the new one becomes the third.
        for (int i = 0; i < entries.size() && perValue >= PER_CHARACTER; i++) {
            if (entries.get(i).value == value) {
                entries.remove(i);
                perValue--;
                i--;
            }
        }
        // Appending at the end marks the sample as newest for the trimming here and in merge().
        entries.add(new Entry(value, strokes));
        while (entries.size() > LIMIT) {
            entries.remove(0);
        }
        write(context, entries);
    }

    /**
     * Without the file read() returns an empty list, and the counter bump makes version() change.
     */
    static synchronized void clear(Context context) {
        file(context).delete();
        WRITE_SEQ.incrementAndGet();
    }

    /** 按整体包围盒归一化并量化到 0..255，每笔均匀抽样至多 MAX_POINTS 个点。 */
    static float[][] encode(List<float[]> unitStrokes) {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (float[] stroke : unitStrokes) {
            // The trailing element of an odd-length array is ignored.
            for (int i = 0; i + 1 < stroke.length; i += 2) {
                minX = Math.min(minX, stroke[i]);
                maxX = Math.max(maxX, stroke[i]);
                minY = Math.min(minY, stroke[i + 1]);
                maxY = Math.max(maxY, stroke[i + 1]);
            }
        }
        // True only when no stroke held a full x,y pair.
        if (minX > maxX) {
            return null;
        }
        // Using the larger side for both axes keeps the aspect ratio; the 0.001 floor avoids
        // dividing by zero when all points coincide, which maps them all to 0.
        float span = Math.max(Math.max(maxX - minX, maxY - minY), 0.001f);
        ArrayList<float[]> out = new ArrayList<>();
        for (float[] stroke : unitStrokes) {
            int points = stroke.length / 2;
            if (points == 0) {
                continue;
            }
            int take = Math.min(points, MAX_POINTS);
            float[] quant = new float[take * 2];
            for (int i = 0; i < take; i++) {
                // Spreads samples evenly and includes both ends: with 100 points and take 64, i=0
                // picks 0, i=1 picks round(99/63)=2 and i=63 picks 99.
                int index = take == 1 ? 0 : Math.round((float) ((points - 1) * i) / (take - 1));
                quant[i * 2] = Math.round((stroke[index * 2] - minX) / span * 255f);
                quant[i * 2 + 1] = Math.round((stroke[index * 2 + 1] - minY) / span * 255f);
            }
            out.add(quant);
        }
        // Null when every stroke was empty.
        return out.isEmpty() ? null : out.toArray(new float[0][]);
    }

    /**
     * Builds the whole file in memory in the layout readBackup() parses, writes it to a temporary
     * file, syncs that to disk and renames it over the target, so the target is replaced only by a
     * fully written file.
     */
    private static void write(Context context, List<Entry> entries) {
        File file = file(context);
        File temp = new File(file.getPath() + ".tmp");
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBytes("GKHW");
            out.writeByte(1);
            out.writeInt(entries.size());
            for (Entry entry : entries) {
                out.writeChar(entry.value);
                out.writeByte(entry.strokes.length);
                for (float[] stroke : entry.strokes) {
                    out.writeByte(stroke.length / 2);
                    for (float v : stroke) {
                        // Clamps to 0..255 and truncates the fraction, matching the unsigned bytes
                        // readBackup() expects.
                        out.writeByte((int) Math.max(0, Math.min(255, v)));
                    }
                }
            }
            out.flush();
            try (FileOutputStream fileOut = new FileOutputStream(temp)) {
                fileOut.write(buffer.toByteArray());
                fileOut.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("rename");
            }
            WRITE_SEQ.incrementAndGet();
        } catch (IOException e) {
            temp.delete();
            DiagnosticLog.error("handwriting_memory_error", e);
        }
    }

    /**
     * One sample: the character and its strokes as flat x,y arrays of quantized coordinates.
     */
    static final class Entry {
        final char value;
        final float[][] strokes;

        Entry(char value, float[][] strokes) {
            this.value = value;
            this.strokes = strokes;
        }
    }
}
