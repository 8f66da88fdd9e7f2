/*
 * Downloads one file over HTTP into a target file and returns its byte count. A one-byte range
 * probe decides between a single full-body stream and a parallel transfer of fixed-size blocks. In
 * parallel mode, worker threads take blocks from a DelayQueue, write each block at its own offset
 * in a preallocated file, and requeue it with backoff after an I/O error or a drop for slow
 * throughput. A checkpoint file beside the output stores each block's next offset, so a later call
 * with the same key resumes. Both paths finish with a length check and an optional SHA-256 check;
 * progress counters are shared under the instance lock.
 */
package com.soldalia.ime;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Resilient APK downloader (rfc7233 ranges + etag). the connection port is supplied by the host.
 */
final class ApkDownloader {

  /**
   * 200 MiB is 209,715,200 bytes, which still fits in int arithmetic. The cap is checked against
   * the expected size, the server-reported total and the bytes actually received.
   */
  static final long MAX_BYTES = 200 * 1024 * 1024;
  /**
   * Written first in the checkpoint; readCheckpoint rejects any other value, which forces a fresh
   * start.
   */
  private static final int RESUME_FORMAT = 1;
  // a block that keeps dropping for slow throughput is capped, then allowed to drain normally.
  private static final int MAX_BLOCK_SLOW_RECONNECTS = 2;
  /**
   * Download-wide budget that reserveSlowReconnect draws from. It is shared by all blocks and is
   * never reset for this instance.
   */
  private static final int MAX_SLOW_RECONNECTS = 12;
  /**
   * Speed compares each window against healthy rate / 8, clamped into this range. A 1 MiB/s
   * healthy rate gives a floor of 131072 B/s; 4 MiB/s clamps to 192 KiB/s.
   */
  private static final long MIN_SLOW_RATE = 64 * 1024;
  private static final long MAX_SLOW_RATE = 192 * 1024;
  /**
   * A window only raises healthyRate when it reaches this rate and counted at least 64 KiB.
   */
  private static final long HEALTHY_RATE = 256 * 1024;
  /**
   * Per-block limit: the fourth I/O failure of the same block ends the whole download.
   */
  private static final int MAX_IO_RETRIES = 3;
  static final int RANGE_TIMEOUT_MS = 9000;
  /**
   * 4 workers, 2 MiB blocks, a 3 s grace period before slow detection may fire, and 4 s
   * measurement windows.
   */
  static final Tuning DEFAULT = new Tuning(4, 2 * 1024 * 1024, 3000, 4000);
  // matches rfc 7233 byte-range-spec on a content-range response header.
  private static final Pattern CONTENT_RANGE =
      Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);
  // a quoted (strong) entity tag; weak W/ tags do not match.
  private static final Pattern STRONG_ETAG = Pattern.compile("\"[!#-~\\x80-\\xff]*\"");
  /**
   * Connections come from network; cancelled is polled by checkCancelled together with the thread
   * interrupt and the stopping flag.
   */
  private final Network network;
  private final BooleanSupplier cancelled;
  private final Progress progress;
  private final Tuning tuning;
  // highest block throughput observed so far; a block falling well below its share of this is
  // treated as a degraded connection.
  private final AtomicLong healthyRate = new AtomicLong();
  /**
   * Counts slow reconnects reserved across all blocks; it only grows.
   */
  private final AtomicInteger slowReconnects = new AtomicInteger();
  /**
   * Bytes counted as present, including bytes restored from a checkpoint. Only the synchronized
   * progress methods write it.
   */
  private long done;
  // progress callback throttle, used for both serial and parallel transfer.
  private long lastReport;
  /**
   * Set by stopWorkers so any worker that is still running throws Cancelled at its next check.
   */
  private volatile boolean stopping;

  ApkDownloader(
      Network network, BooleanSupplier cancelled, Progress progress, Tuning tuning) {
    this.network = network;
    this.cancelled = cancelled;
    this.progress = progress;
    this.tuning = tuning;
  }

  /**
   * An expectedSize of zero or less means the size is unknown. An empty expectedSha256 skips hash
   * verification; null is not accepted, because isEmpty is called on it.
   */
  long download(String url, File out, long expectedSize, String expectedSha256) throws IOException {
    if (expectedSize > MAX_BYTES) {
      throw new InvalidFile("安装包超过大小限制");
    }
    // When given, the hash must be exactly 64 hex digits in either case.
    if (!expectedSha256.isEmpty() && !expectedSha256.matches("[0-9a-fA-F]{64}")) {
      throw new InvalidFile("更新信息里的安装包校验值无效");
    }
    File resume = new File(out.getPath() + ".resume");
    try {
      checkCancelled();
      // Asks for the first byte only, without If-Range. A 206 reply reveals the total size through
      // Content-Range.
      HttpURLConnection probe = network.open("bytes=0-0", null, false);
      try {
        if (probe.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // a host sending a full 200 to a ranged request is already in single-stream mode.
          discard(out, resume);
          return single(out, probe, expectedSize, expectedSha256, null);
        }
        // With a positive expectedSize, the server's total must equal it; otherwise any total up
        // to MAX_BYTES is accepted.
        var range = requireRange(probe, 0, 0, expectedSize);
        var etag = strongTag(probe);
        // Nulled after release so the finally block does not release it twice.
        network.release(probe);
        probe = null;
        // Parallel blocks are only stitched together when they can be pinned to one version of the
        // file by a strong tag, or checked afterwards by a hash.
        if (etag != null || !expectedSha256.isEmpty()) {
          // A change in the URL, total, hash or tag changes the key, so readCheckpoint rejects the
          // old checkpoint and the download restarts.
          String key =
              url + "\n" + range.total + "\n" + expectedSha256 + "\n" + (etag == null ? "" : etag);
          try {
            parallel(out, resume, key, range.total, etag, expectedSha256);
            Files.deleteIfExists(resume.toPath());
            return range.total;
          } catch (RangeIgnored ignored) {
            discard(out, resume);
            return single(out, range.total, expectedSha256, etag);
          }
        }
        // an un-pinnable range is not promoted to unverified parallel transfer.
        discard(out, resume);
        return single(out, expectedSize, expectedSha256, null);
      } finally {
        if (probe != null) {
          network.release(probe);
        }
      }
    } catch (InvalidFile e) {
      // invalid data is not worth resuming: drop both the partial file and its checkpoint.
      discard(out, resume);
      throw e;
    }
  }

  /**
   * Splits the size into chunkBytes pieces. For example, 5 MiB with 2 MiB chunks gives blocks
   * 0-2097151, 2097152-4194303 and 4194304-5242879. The probe's Content-Range guarantees a size of
   * at least 1.
   */
  private void parallel(File out, File resume, String key, long size, String etag, String sha)
      throws IOException {
    List<Block> blocks = new ArrayList<>();
    long now = System.nanoTime();
    for (long start = 0; start < size; start += tuning.chunkBytes) {
      long end = Math.min(size, start + tuning.chunkBytes) - 1;
      blocks.add(new Block(start, end, now));
    }
    // A rejected checkpoint restarts from zero. The output is preallocated to the full size so
    // blocks can write at any offset, and so the length check in readCheckpoint passes next time.
    if (!readCheckpoint(out, resume, key, size, blocks)) {
      discard(out, resume);
      for (var block : blocks) {
        // readCheckpoint may have overwritten some next values before it rejected the file, so
        // every block is reset here.
        block.next = block.start;
      }
      try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
        file.setLength(size);
      }
    }
    try {
      transfer(out, size, etag, blocks);
      verify(out, size, sha);
    } catch (IOException e) {
      // a verify or invalid failure proves the bytes bad: keep no checkpoint, restart next time.
      if (!(e instanceof InvalidFile) && !(e instanceof RangeIgnored) && done > 0) {
        try {
          // A failure to save is swallowed so the original exception is the one rethrown.
          saveCheckpoint(out, resume, key, blocks);
        } catch (IOException ignored) {
        }
      }
      throw e;
    }
  }

  private void transfer(File out, long size, String etag, List<Block> blocks) throws IOException {
    DelayQueue<Block> queue = new DelayQueue<>();
    long remaining = 0;
    for (var block : blocks) {
      // Bytes already present from a checkpoint; finished blocks (next past end) are not queued.
      remaining += block.next - block.start;
      if (block.next <= block.end) {
        queue.add(block);
      }
    }
    resetProgress(remaining, size);
    // Counts unfinished blocks, not queued ones. A block waiting out a retry delay keeps workers
    // polling until every block completes.
    var active = new AtomicInteger(queue.size());
    if (active.get() == 0) {
      return;
    }
    int workers = Math.min(tuning.workers, active.get());
    var pool =
        Executors.newFixedThreadPool(
            workers,
            task -> {
              // Daemon threads do not keep the JVM alive if a download is abandoned.
              Thread thread = new Thread(task, "SoldaLia-UpdaterChunk");
              thread.setDaemon(true);
              return thread;
            });
    var completion = new ExecutorCompletionService<Void>(pool);
    try {
      for (int i = 0; i < workers; i++) {
        completion.submit(
            () -> {
              while (active.get() > 0) {
                checkCancelled();
                // DelayQueue only hands out blocks whose readyAt has passed. The 200 ms timeout
                // lets the loop recheck active and cancellation.
                Block block = queue.poll(200, TimeUnit.MILLISECONDS);
                if (block == null) {
                  continue;
                }
                try {
                  transferBlock(out, size, etag, block);
                  active.decrementAndGet();
                } catch (SlowConnection e) {
                  // Slow drops are counted apart from failures, so they never use up the I/O retry
                  // limit.
                  block.slowReconnects++;
                  reconnecting(size, "slow");
                  retry(queue, block, block.slowReconnects);
                } catch (Cancelled | InvalidFile | RangeIgnored e) {
                  // These end the worker at once; the exception reaches the caller through
                  // completion.take().get().
                  throw e;
                } catch (IOException e) {
                  checkCancelled();
                  // A block whose bytes are all written cannot be requested again, since its range
                  // would start past its end, so such an error also ends the download.
                  if (++block.failures > MAX_IO_RETRIES || block.next > block.end) {
                    throw e;
                  }
                  reconnecting(
                      size, e instanceof SocketTimeoutException ? "timeout" : "interrupted");
                  retry(queue, block, block.failures);
                }
              }
              return null;
            });
      }
      for (int i = 0; i < workers; i++) {
        // Futures arrive in completion order, so the first failing worker throws here, and the
        // finally block then stops the others.
        completion.take().get();
      }
      // every worker finished without error, yet bytes may still be missing.
      if (done != size) {
        throw new IOException("下载不完整，请重试");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new Cancelled();
    } catch (ExecutionException e) {
      // Unwrapping keeps Cancelled, InvalidFile and RangeIgnored as their own types for download
      // and parallel.
      Throwable cause = e.getCause();
      if (cause instanceof IOException io) {
        throw io;
      }
      throw new IOException("无法完成安装包下载", cause);
    } finally {
      stopWorkers(pool);
      // Cleared so later calls on this instance are not reported as cancelled.
      stopping = false;
    }
  }

  /**
   * The delay is 500 ms << min(attempt - 1, 3): attempt 1 waits 0.5 s, 2 waits 1 s, 3 waits 2 s,
   * and 4 or more wait 4 s. A new readyAt also reorders the block in the queue.
   */
  private static void retry(DelayQueue<Block> queue, Block block, int attempt) {
    block.readyAt =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500L << Math.min(attempt - 1, 3));
    queue.add(block);
  }

  private void stopWorkers(ExecutorService pool) {
    // Set first so workers still looping stop at their next checkCancelled.
    stopping = true;
    // Clears the caller's interrupt flag so awaitTermination is not cut short; the flag is
    // restored in finally.
    boolean interrupted = Thread.interrupted();
    try {
      // shutdownNow only interrupts the workers, and a thread blocked in a socket read does not
      // react to interruption, so the network is also told to abort.
      pool.shutdownNow();
      network.abort();
      while (!pool.isTerminated()) {
        try {
          pool.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Requests from block.next, so a retried block resumes after its last written byte. Once the
   * block has failed or been dropped as slow, forceNew is passed as true.
   */
  private void transferBlock(File out, long size, String etag, Block block) throws IOException {
    long start = block.next;
    HttpURLConnection connection =
        network.open(
            "bytes=" + start + "-" + block.end, etag, block.slowReconnects > 0 || block.failures > 0);
    try {
      checkCancelled();
      String actualEtag = strongTag(connection);
      int status = connection.getResponseCode();
      // 416 means the requested range is not satisfiable. A 200 that carries a pinning tag must
      // also carry the same tag, and a missing tag counts as a change.
      if (status == HttpURLConnection.HTTP_PRECON_FAILED
          || status == 416
          || etag != null && actualEtag != null && !etag.equals(actualEtag)
          || status == HttpURLConnection.HTTP_OK && etag != null && !etag.equals(actualEtag)) {
        // a rejected precondition or a changed tag means the asset changed underneath us.
        throw new InvalidFile("更新包在下载期间发生变化，请重新检查更新");
      }
      // A 200 with a matching tag means the server ignored Range; parallel turns this into a
      // single-stream fallback.
      if (status == HttpURLConnection.HTTP_OK) {
        throw new RangeIgnored();
      }
      // The reply must cover exactly the requested start and end, and its total must equal the
      // probed size.
      requireRange(connection, start, block.end, size);
      var speed = new Speed();
      try (var file = new RandomAccessFile(out, "rw");
          var stream = connection.getInputStream()) {
        file.seek(start);
        byte[] buffer = new byte[64 * 1024];
        while (block.next <= block.end) {
          checkCancelled();
          // cap reads at the block boundary.
          int read =
              stream.read(
                  buffer, 0, (int) Math.min(buffer.length, block.end - block.next + 1));
          checkCancelled();
          if (read < 0) {
            throw new EOFException("分块提前结束");
          }
          file.write(buffer, 0, read);
          // next is advanced before progress is reported, so any later failure resumes after the
          // bytes already written.
          block.next += read;
          addProgress(read, size);
          // Speed reports true after two slow windows in a row. The connection is only dropped
          // while both the per-block and the download-wide budgets allow it; otherwise the block
          // keeps draining at the slow speed.
          if (speed.record(read, block.next > block.end)
              && block.slowReconnects < MAX_BLOCK_SLOW_RECONNECTS
              && reserveSlowReconnect()) {
            network.release(connection);
            throw new SlowConnection();
          }
        }
        // Without a Content-Length, one extra read proves the server sent nothing beyond the
        // range.
        if (connection.getContentLengthLong() < 0 && stream.read() != -1) {
          throw new InvalidFile("分块返回的数据长度不正确");
        }
      }
    } finally {
      network.release(connection);
    }
  }

  /** download-wide cap on reconnects caused by slow throughput. */
  private boolean reserveSlowReconnect() {
    int used = slowReconnects.get();
    // If another thread wins the compareAndSet race, this returns false instead of retrying, and
    // the block simply keeps its connection.
    return used < MAX_SLOW_RECONNECTS && slowReconnects.compareAndSet(used, used + 1);
  }

  /**
   * A total of zero or less skips the total check, and an unknown Content-Length (-1) skips the
   * length check. For example, the probe expects "bytes 0-0/N" with Content-Length 1.
   */
  private static Range requireRange(HttpURLConnection connection, long start, long end, long total)
      throws IOException {
    requireIdentityEncoding(connection);
    var range = Range.parse(connection.getHeaderField("Content-Range"));
    long length = connection.getContentLengthLong();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
        || range == null
        || range.start != start
        || range.end != end
        || total > 0 && range.total != total
        || length >= 0 && length != end - start + 1) {
      throw new InvalidFile("服务器返回的安装包分块范围不一致，请重新检查更新");
    }
    if (range.total > MAX_BYTES) {
      throw new InvalidFile("安装包超过大小限制");
    }
    return range;
  }

  private static String strongTag(HttpURLConnection connection) {
    String tag = connection.getHeaderField("ETag");
    if (tag == null) {
      return null;
    }
    tag = tag.trim();
    // Trimmed first. Weak or malformed tags give null, so they never pin a range or a checkpoint.
    return STRONG_ETAG.matcher(tag).matches() ? tag : null;
  }

  private static void requireIdentityEncoding(HttpURLConnection connection) throws InvalidFile {
    // stored bytes must equal served bytes for a byte-range.
    String encoding = connection.getHeaderField("Content-Encoding");
    if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
      throw new InvalidFile("服务器对安装包使用了不支持的传输编码");
    }
  }

  private long single(File out, long expectedSize, String expectedSha256, String etag)
      throws IOException {
    checkCancelled();
    // A null range requests the whole resource.
    HttpURLConnection connection = network.open(null, null, false);
    try {
      return single(out, connection, expectedSize, expectedSha256, etag);
    } finally {
      network.release(connection);
    }
  }

  private long single(
      File out, HttpURLConnection connection, long expectedSize, String expectedSha256, String etag)
      throws IOException {
    try {
      // Falls back to Content-Length, which may be -1. Only MAX_BYTES then bounds the body.
      long total = expectedSize > 0 ? expectedSize : connection.getContentLengthLong();
      requireIdentityEncoding(connection);
      // When pinned by the probe's tag, the full response must carry that same strong tag.
      if (etag != null && !etag.equals(strongTag(connection))) {
        throw new InvalidFile("更新包在下载期间发生变化，请重新检查更新");
      }
      long length = connection.getContentLengthLong();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          || (expectedSize > 0 && length >= 0 && length != expectedSize)) {
        throw new InvalidFile("服务器返回的安装包大小不一致");
      }
      if (total > MAX_BYTES) {
        throw new InvalidFile("安装包超过大小限制");
      }
      // Counting restarts at zero because this path rewrites the file from the beginning; done is
      // then the number of bytes written.
      resetProgress(0, total);
      try (InputStream in = connection.getInputStream()) {
        // FileOutputStream truncates any existing file at this path.
        try (FileOutputStream fileOut = new FileOutputStream(out)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while (true) {
            checkCancelled();
            read = in.read(buffer);
            checkCancelled();
            if (read < 0) {
              break;
            }
            long received = done + read;
            // Checked before writing, so the file on disk never exceeds either limit.
            if (received > MAX_BYTES || total > 0 && received > total) {
              throw new InvalidFile("服务器返回的安装包大小不一致");
            }
            fileOut.write(buffer, 0, read);
            addProgress(read, total);
          }
        }
      }
      verify(out, total, expectedSha256);
      return done;
    } catch (IOException e) {
      // a partial or rejected file is never left behind.
      Files.deleteIfExists(out.toPath());
      throw e;
    }
  }

  /**
   * An empty file is rejected even when the total is unknown. The digest is rendered in lowercase
   * hex by forDigit and compared without regard to case.
   */
  private void verify(File out, long total, String expectedSha256) throws IOException {
    checkCancelled();
    long length = out.length();
    if (length <= 0 || length > MAX_BYTES || (total > 0 && length != total)) {
      throw new InvalidFile("安装包大小校验失败");
    }
    if (!expectedSha256.isEmpty()) {
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw new IOException(e);
      }
      try (InputStream in = new FileInputStream(out)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          checkCancelled();
          digest.update(buffer, 0, read);
        }
      }
      var hex = new StringBuilder(64);
      for (byte b : digest.digest()) {
        hex.append(Character.forDigit((b >>> 4) & 0xF, 16));
        hex.append(Character.forDigit(b & 0xF, 16));
      }
      if (!expectedSha256.equalsIgnoreCase(hex.toString())) {
        throw new InvalidFile("安装包 SHA-256 校验失败，请重新检查更新");
      }
    }
    // Reports completion as length of length after every check has passed.
    progress.update(length, length);
  }

  /**
   * Reports immediately and re-arms the 300 ms throttle.
   */
  private synchronized void resetProgress(long initial, long total) {
    done = initial;
    lastReport = System.nanoTime();
    progress.update(done, total);
  }

  private synchronized void reconnecting(long total, String reason) {
    // re-arm the throttle so the next real progress surfaces promptly.
    lastReport = System.nanoTime();
    progress.reconnecting(done, total, reason);
  }

  /**
   * Synchronized because several workers add bytes at the same time; reports go out at most once
   * every 300 ms.
   */
  private synchronized void addProgress(int bytes, long total) {
    done += bytes;
    long now = System.nanoTime();
    if (now - lastReport >= TimeUnit.MILLISECONDS.toNanos(300)) {
      lastReport = now;
      progress.update(done, total);
    }
  }

  private void checkCancelled() throws Cancelled {
    // Cancellation comes from three sources: the stop flag, the caller's supplier, or an interrupt
    // of the current thread.
    if (stopping || cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
      throw new Cancelled();
    }
  }

  private boolean readCheckpoint(File out, File resume, String key, long size,
      List<Block> blocks) {
    // the checkpoint is only trusted next to a data file of the full expected size.
    if (!resume.isFile() || out.length() != size) {
      return false;
    }
    // The layout is: format int, UTF key, chunk size int, block count int, then one long per
    // block. Any mismatch or read error rejects the checkpoint.
    try (var input = new DataInputStream(new BufferedInputStream(new FileInputStream(resume)))) {
      if (input.readInt() != RESUME_FORMAT
          || !key.equals(input.readUTF())
          || input.readInt() != tuning.chunkBytes
          || input.readInt() != blocks.size()) {
        return false;
      }
      for (var block : blocks) {
        long next = input.readLong();
        // Valid offsets run from start to end + 1, where end + 1 marks a finished block.
        if (next < block.start || next > block.end + 1) {
          return false;
        }
        block.next = next;
      }
      // Trailing bytes also reject the checkpoint.
      return input.read() == -1;
    } catch (IOException e) {
      return false;
    }
  }

  private void saveCheckpoint(File out, File resume, String key, List<Block> blocks)
      throws IOException {
    // the data file must be durable before the checkpoint describes it.
    try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
      file.getFD().sync();
    }
    // The checkpoint is written to a temp file, synced, then moved over the old one, so a crash
    // leaves either the old or the new checkpoint whole.
    File temp = new File(resume.getPath() + ".tmp");
    try {
      try (FileOutputStream file = new FileOutputStream(temp);
          DataOutputStream output = new DataOutputStream(file)) {
        output.writeInt(RESUME_FORMAT);
        output.writeUTF(key);
        output.writeInt(tuning.chunkBytes);
        output.writeInt(blocks.size());
        for (var block : blocks) {
          output.writeLong(block.next);
        }
        output.flush();
        file.getFD().sync();
      }
      try {
        Files.move(
            temp.toPath(),
            resume.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException e) {
        // Falls back to an ordinary replacing move where the file system cannot move atomically.
        Files.move(temp.toPath(), resume.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // the temp is gone when the move consumed it; otherwise clean it up.
      Files.deleteIfExists(temp.toPath());
    }
  }

  private static void discard(File out, File resume) throws IOException {
    Files.deleteIfExists(resume.toPath());
    Files.deleteIfExists(out.toPath());
  }

  /** parsed rfc7233 content-range header. */
  static final class Range {
    final long start;
    final long end;
    final long total;

    private Range(long start, long end, long total) {
      this.start = start;
      this.end = end;
      this.total = total;
    }

    static Range parse(String header) {
      if (header == null) {
        return null;
      }
      var matcher = CONTENT_RANGE.matcher(header.trim());
      if (!matcher.matches()) {
        return null;
      }
      try {
        long start = Long.parseLong(matcher.group(1));
        long end = Long.parseLong(matcher.group(2));
        long total = Long.parseLong(matcher.group(3));
        return start <= end && end < total ? new Range(start, end, total) : null;
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }

  /**
   * Times are given in milliseconds and stored in nanoseconds for comparison with System.nanoTime.
   */
  static final class Tuning {
    final int workers;
    final int chunkBytes;
    final long graceNanos;
    final long windowNanos;

    Tuning(int workers, int chunkBytes, long graceMs, long windowMs) {
      this.workers = workers;
      this.chunkBytes = chunkBytes;
      graceNanos = TimeUnit.MILLISECONDS.toNanos(graceMs);
      windowNanos = TimeUnit.MILLISECONDS.toNanos(windowMs);
    }
  }

  /**
   * open receives a range header value or null for the whole resource, a strong tag or null as the
   * If-Range value, and whether to force a new connection.
   */
  interface Network {
    HttpURLConnection open(String range, String ifRange, boolean forceNew) throws IOException;

    void release(HttpURLConnection connection);

    void abort();
  }

  interface Progress {
    void update(long done, long total);

    /**
     * Reconnect notices are ignored unless overridden.
     */
    default void reconnecting(long done, long total, String reason) {}
  }

  /**
   * Extends IOException so it travels through I/O signatures; workers rethrow it before their
   * generic retry handler.
   */
  static final class Cancelled extends IOException {
    Cancelled() {
      super("下载已取消");
    }
  }

  static final class InvalidFile extends IOException {
    InvalidFile(String detail) {
      super(detail);
    }
  }

  /**
   * Internal signal that a block dropped a slow connection; it is caught only by the worker loop.
   */
  private static final class SlowConnection extends IOException {}

  private static final class RangeIgnored extends IOException {}

  /**
   * Measures one connection's throughput in windows of windowNanos. For example, 300 KiB over 4 s
   * is 76800 B/s, which is below the 131072 B/s floor set by a 1 MiB/s healthy rate, so that
   * window counts as slow.
   */
  private final class Speed {
    private final long began = System.nanoTime();
    private long since = began;
    private long bytes;
    private int slowWindows;

    boolean record(int read, boolean blockComplete) {
      long now = System.nanoTime();
      long elapsed = now - since;
      bytes += read;
      if (elapsed < tuning.windowNanos && !blockComplete) {
        return false;
      }
      // Bytes per second; max(1, elapsed) avoids dividing by zero.
      long rate = bytes * 1_000_000_000L / Math.max(1, elapsed);
      if (bytes >= 64 * 1024 && rate >= HEALTHY_RATE) {
        healthyRate.accumulateAndGet(rate, Math::max);
      }
      // The final partial window of a finished block may raise healthyRate but never flags the
      // block as slow.
      if (blockComplete) {
        return false;
      }
      long reference = healthyRate.get();
      long floor =
          Math.max(MIN_SLOW_RATE, Math.min(MAX_SLOW_RATE, reference / 8));
      // The window is not counted as slow when no healthy rate exists yet or the connection is
      // still in its grace period.
      if (reference <= 0 || now - began < tuning.graceNanos || rate >= floor) {
        slowWindows = 0;
      } else {
        slowWindows++;
      }
      since = now;
      bytes = 0;
      return slowWindows >= 2;
    }
  }

  /**
   * A block is out of the queue while a worker transfers it, so only one worker changes its fields
   * at a time. next is the first byte not yet written.
   */
  private static final class Block implements Delayed {
    final long start;
    final long end;
    long next;
    long readyAt;
    int failures;
    int slowReconnects;

    Block(long start, long end, long readyAt) {
      this.start = start;
      this.end = end;
      next = start;
      this.readyAt = readyAt;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Zero or negative once readyAt has passed, which makes the block available from the queue.
      return unit.convert(readyAt - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
      // Ties on readyAt are broken by start offset, so blocks created together are served in file
      // order.
      int byReady = Long.compare(readyAt, ((Block) other).readyAt);
      return byReady == 0 ? Long.compare(start, ((Block) other).start) : byReady;
    }
  }
}
