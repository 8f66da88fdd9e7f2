/*
 * Loads shared keyboard data once on a background thread and hands it out through a cached future:
 * a TraditionalConverter, emoji groups from emoji.tsv and search alias rows from
 * emoji-keywords.tsv. load is synchronized, so concurrent callers get the same future. A pending
 * or successful load is reused, while one that failed is started again on the next call.
 */
package com.soldalia.ime;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

final class KeyboardResources {
  private static CompletableFuture<KeyboardResources> future;

  final TraditionalConverter converter;
  /**
   * Keyed by the first column of emoji.tsv in file order; each value holds the second and third
   * columns of that key's rows.
   */
  final LinkedHashMap<String, List<String[]>> emojis;

  /**
   * Each row holds the three tab-separated fields of emoji-keywords.tsv.
   */
  final List<String[]> aliases;

  private KeyboardResources(
      TraditionalConverter converter,
      LinkedHashMap<String, List<String[]>> emojis,
      List<String[]> aliases) {
    this.converter = converter;
    this.emojis = emojis;
    this.aliases = aliases;
  }

  static synchronized CompletableFuture<KeyboardResources> load(Context context) {
    if (future == null || future.isCompletedExceptionally()) {
      // The task keeps only the application context, so the caller's context is not held while
      // loading.
      Context application = context.getApplicationContext();
      future = CompletableFuture.supplyAsync(() -> {
        try {
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
          TraditionalConverter converter = new TraditionalConverter(application);
          LinkedHashMap<String, List<String[]>> emojis = new LinkedHashMap<>();
          try (BufferedReader reader =
              new BufferedReader(new InputStreamReader(
                  application.getAssets().open("emoji.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
              // The limit of 3 keeps any further tabs inside the third field; lines with fewer
              // than three fields are dropped.
              String[] fields = line.split("\t", 3);
              if (fields.length == 3) {
                emojis.computeIfAbsent(fields[0], key -> new ArrayList<>())
                    .add(new String[] {fields[1], fields[2]});
              }
            }
          }
          List<String[]> aliases = new ArrayList<>();
          try (BufferedReader reader =
              new BufferedReader(new InputStreamReader(
                  application.getAssets().open("emoji-keywords.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
              String[] fields = line.split("\t", 3);
              if (fields.length == 3) aliases.add(fields);
            }
          } catch (IOException exception) {
            DiagnosticLog.error("emoji_alias_load", exception);
            Log.w("SoldaLia", "Emoji search aliases unavailable", exception);
          }
          return new KeyboardResources(converter, emojis, aliases);
        } catch (IOException exception) {
          // A converter or emoji.tsv failure completes the future exceptionally, which makes the
          // next load call start over.
          throw new CompletionException(exception);
        }
      });
    }
    return future;
  }
}
