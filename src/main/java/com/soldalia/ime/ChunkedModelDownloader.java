/*
 * Downloads a gzip-compressed model part as one or more byte-range segment files in a temp
 * directory, resumes them across runs, then decompresses, verifies and installs the result. A
 * part's packed size decides whether it uses one segment or four. segmentStart gives every
 * boundary, and segment derives each file name from the part name and index, so partial, unpack
 * and deleteSegments all find the same files. fetchSegments runs one worker per segment; the
 * workers share a running byte total for progress and a cancel flag. unpack is meant to run once
 * every segment is complete: it joins the segments in index order, gunzips them, checks length and
 * SHA-256, then moves the file into place.
 */
package com.soldalia.ime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.zip.GZIPInputStream;

final class ChunkedModelDownloader {
    /**
     * Segment count for parts of at least SPLIT_BYTES packed bytes; smaller parts use a single
     * segment.
     */
    static final int SEGMENTS = 4;
    static final long SPLIT_BYTES = 8_000_000L;
    /**
     * Request attempts per segment; attempts after the first wait with exponential backoff.
     */
    static final int ATTEMPTS = 6;

    static class Part {
        final String name;
        /**
         * Decompressed size, compared against the bytes unpack writes and used in its free-space
         * check.
         */
        final long bytes;
        /**
         * Expected digest of the decompressed data, compared as lowercase hex.
         */
        final String sha256;
        /**
         * Compressed download size; segment boundaries are computed from it.
         */
        final long packed;

        Part(String name, long bytes, String sha256, long packed) {
            this.name = name;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.packed = packed;
        }
    }

    private ChunkedModelDownloader() {
    }

    static int segments(Part part) {
        return part.packed < SPLIT_BYTES ? 1 : SEGMENTS;
    }

    /**
     * Multiplies before dividing, so index == segments(part) lands exactly on packed. For example,
     * with 10,000,000 packed bytes the boundaries are 0, 2,500,000, 5,000,000, 7,500,000 and
     * 10,000,000.
     */
    static long segmentStart(Part part, int index) {
        return part.packed * (long) index / segments(part);
    }

    static File segment(File tempDir, Part part, int index) {
        return new File(tempDir, part.name + ".gz.part" + index);
    }

    /**
     * Missing segment files report length 0, so the sum is the number of compressed bytes already
     * on disk.
     */
    static long partial(File tempDir, Part part) {
        long total = 0L;
        for (int i = 0; i < segments(part); i++) {
            total += segment(tempDir, part, i).length();
        }
        return total;
    }

    /**
     * An unindexed .gz.part file holds bytes from the start of the stream, so it can become
     * segment 0 after being truncated to that segment's length. Nothing happens if segment 0
     * already exists. If the rename fails, the file is deleted and segment 0 is fetched from
     * scratch.
     */
    static void adoptLegacy(File tempDir, Part part) throws IOException {
        File legacy = new File(tempDir, part.name + ".gz.part");
        File first = segment(tempDir, part, 0);
        if (!legacy.isFile() || first.exists()) return;
        long firstLength = segmentStart(part, 1);
        if (legacy.length() > firstLength) {
            try (RandomAccessFile raf = new RandomAccessFile(legacy, "rw")) {
                raf.setLength(firstLength);
            }
        }
        if (!legacy.renameTo(first)) {
            legacy.delete();
        }
    }

    /** Fills every missing byte in all segments, using up to four resumed HTTP Range connections. */
    static void fetchSegments(
            String url,
            File tempDir,
            Part part,
            int connectTimeout,
            int readTimeout,
            long retryDelay,
            String logTag,
            LongConsumer progress
    ) throws Exception {
        int segments = segments(part);
        // Starts from the bytes already on disk, so reported progress includes resumed data.
        AtomicLong total = new AtomicLong(partial(tempDir, part));
        progress.accept(total.get());
        AtomicBoolean cancelled = new AtomicBoolean();
        // One daemon thread per segment, so unfinished downloads do not keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(
                segments,
                runnable -> {
                    Thread thread = new Thread(runnable, "SoldaLia-ModelDl");
                    thread.setDaemon(true);
                    return thread;
                }
        );
        Exception first = null;
        try {
            List<Future<?>> workers = new ArrayList<>();
            for (int i = 0; i < segments; i++) {
                final int segment = i;
                workers.add(pool.submit(() -> {
                    fetchSegment(url, tempDir, part, segment, connectTimeout, readTimeout,
                            retryDelay, logTag, total, progress, cancelled);
                    return null;
                }));
            }
            // Waits for the workers in index order. The first failure sets the cancel flag and
            // interrupts the others, which then stop at their next check; later failures are still
            // awaited, but only the first one is rethrown.
            for (Future<?> worker : workers) {
                try {
                    worker.get();
                } catch (ExecutionException failure) {
                    cancelled.set(true);
                    if (first == null) {
                        // Unwraps the worker's own exception so callers see the underlying
                        // IOException.
                        first = failure.getCause() instanceof Exception
                                ? (Exception) failure.getCause() : failure;
                    }
                    pool.shutdownNow();
                }
            }
            if (first != null) throw first;
        } finally {
            // Runs on success as well, and also when get is interrupted, so no worker keeps
            // writing after this method returns.
            cancelled.set(true);
            pool.shutdownNow();
        }
    }

    private static void fetchSegment(
            String url,
            File tempDir,
            Part part,
            int index,
            int connectTimeout,
            int readTimeout,
            long retryDelay,
            String logTag,
            AtomicLong total,
            LongConsumer progress,
            AtomicBoolean cancelled
    ) throws Exception {
        long segStart = segmentStart(part, index);
        long segEnd = segmentStart(part, index + 1);
        long segTotal = segEnd - segStart;
        File file = segment(tempDir, part, index);
        IOException lastError = null;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new IOException("下载已取消");
            }
            // The resume offset is simply the segment file's current length.
            long have = file.length();
            // A file longer than its segment cannot be trusted. Its bytes are taken off the shared
            // total before deletion so progress stays consistent.
            if (have > segTotal) {
                total.addAndGet(-have);
                file.delete();
                have = 0L;
            }
            if (have == segTotal) return;
            // No wait before attempt 0. Attempts 1 to 5 wait retryDelay times 1, 2, 4, 8 and 16,
            // and the shift is capped at 4.
            if (attempt > 0) Thread.sleep(retryDelay << Math.min(attempt - 1, 4));
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new IOException("下载已取消");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                // Asks for identity encoding so the received bytes match the stored gzip file's
                // offsets.
                conn.setRequestProperty("Accept-Encoding", "identity");
                long rangeStart = segStart + have;
                // The Range end is inclusive, hence segEnd - 1.
                conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (segEnd - 1L));
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String contentRange = conn.getHeaderField("Content-Range");
                    if (contentRange != null) {
                        long offset = ManualUpdater.contentRangeStart(contentRange);
                        // A parsable Content-Range that starts anywhere other than the requested
                        // offset would misplace bytes in the file, so it is rejected; an
                        // unparsable value (negative offset) is tolerated.
                        if (offset >= 0L && offset != rangeStart) {
                            throw new IOException("服务器分段偏移不匹配，请稍后重试");
                        }
                    }
                } else if (code == HttpURLConnection.HTTP_OK
                        && segStart == 0L && segEnd == part.packed) {
                    if (have > 0L) {
                        total.addAndGet(-have);
                        have = 0L;
                    }
                } else {
                    throw new IOException("服务器返回 " + code + "，请稍后重试");
                }
                try (InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(file, have > 0L)) {
                    byte[] buf = new byte[65536];
                    long remaining = segTotal - have;
                    while (remaining > 0L) {
                        // Caps each read at the bytes still needed, so a server sending more than
                        // the range never pushes the file past segTotal.
                        int read = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                        if (read == -1) break;
                        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                            throw new IOException("下载已取消");
                        }
                        out.write(buf, 0, read);
                        remaining -= read;
                        progress.accept(total.addAndGet(read));
                    }
                }
                if (file.length() == segTotal) return;
                // A short body is retried without a log entry.
                lastError = new IOException("下载中断，请重试");
                // The finally block still disconnects; continue skips the cancel check and the log
                // entry below.
                continue;
            } catch (IOException failure) {
                lastError = failure;
            } finally {
                conn.disconnect();
            }
            // Once cancelled, the failure is rethrown immediately instead of being logged and
            // retried.
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw lastError;
            }
            DiagnosticLog.log(
                    logTag,
                    "retry part=" + part.name
                            + " segment=" + index
                            + " attempt=" + attempt
                            + " have=" + file.length() + "/" + segTotal
                            + " error=" + lastError
            );
        }
        // Reached only after all ATTEMPTS tries fail.
        throw lastError == null ? new IOException("下载中断，请重试") : lastError;
    }

    static void unpack(File tempDir, Part part, File output) throws Exception {
        int segments = segments(part);
        for (int i = 0; i < segments; i++) {
            // Every segment must be exactly its computed length before decompression starts.
            long expected = segmentStart(part, i + 1) - segmentStart(part, i);
            if (segment(tempDir, part, i).length() != expected) {
                throw new IOException("下载中断，请重试");
            }
        }
        long free = tempDir.getUsableSpace();
        // Requires room for the unpacked size plus 16 MiB. A reported 0 is treated as unknown and
        // the check is skipped.
        if (free > 0L && free < part.bytes + 16L * 1024L * 1024L) {
            throw new IOException("存储空间不足，请清理后重试");
        }
        // SequenceInputStream takes an Enumeration, which Vector provides.
        Vector<InputStream> inputs = new Vector<>();
        File tmp = new File(tempDir, part.name + ".tmp");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long written = 0L;
        boolean writeFailed = false;
        try {
            for (int i = 0; i < segments; i++) {
                inputs.add(new FileInputStream(segment(tempDir, part, i)));
            }
            // Reads the segments back to back in index order, reconstructing the original gzip
            // stream.
            try (InputStream raw = new GZIPInputStream(
                    new SequenceInputStream(inputs.elements()), 65536);
                    OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int read;
                while ((read = raw.read(buf)) != -1) {
                    try {
                        out.write(buf, 0, read);
                    } catch (IOException failure) {
                        writeFailed = true;
                        throw failure;
                    }
                    md.update(buf, 0, read);
                    written += read;
                }
            }
        } catch (IOException failure) {
            // Closes every opened segment stream, including those opened before a failure that
            // happened before the sequence stream existed.
            for (InputStream input : inputs) {
                try { input.close(); } catch (IOException ignored) {}
            }
            tmp.delete();
            // Only a failed write points at storage; any other failure means the segments are unusable.
            if (writeFailed) {
                throw new IOException("存储空间不足或写入失败，请清理空间后重试", failure);
            }
            // Corrupt or unreadable segments are deleted so the next download starts fresh.
            deleteSegments(tempDir, part);
            throw new IOException("模型文件损坏，请重试");
        }
        StringBuilder actual = new StringBuilder();
        // Builds lowercase hex of the digest, two characters per byte.
        for (byte b : md.digest()) actual.append(String.format(Locale.ROOT, "%02x", b));
        // A length or digest mismatch discards both the segments and the temporary output.
        if (written != part.bytes || !actual.toString().equals(part.sha256)) {
            deleteSegments(tempDir, part);
            tmp.delete();
            throw new IOException("模型校验失败，请重试");
        }
        try {
            // Segments are deleted only after the move succeeds, so a failed move keeps the
            // downloaded data for another try.
            Files.move(tmp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            tmp.delete();
            throw new IOException("无法保存模型", failure);
        }
        deleteSegments(tempDir, part);
    }

    static void deleteSegments(File tempDir, Part part) {
        for (int i = 0; i < segments(part); i++) {
            segment(tempDir, part, i).delete();
        }
    }

    /**
     * Deletes children before their parent, because a non-empty directory cannot be removed.
     */
    static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
