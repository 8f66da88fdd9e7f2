/*
 * Converts text by building a character trie from two tab-separated tables and replacing the
 * longest key found at each position with its mapped text. Both tables go into one trie, and the
 * second is loaded after the first, so a key present in both ends up with the second table's
 * replacement. All loading happens in the constructor; convert only reads the trie.
 */
package com.soldalia.ime;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Longest-match local converter backed by the bundled STCharacters/STPhrases tables. */
final class TraditionalConverter {
    private final Node root = new Node();

    TraditionalConverter(Context context) {
        try {
            load(new InputStreamReader(context.getAssets().open("STCharacters.txt"),
                    StandardCharsets.UTF_8));
            load(new InputStreamReader(context.getAssets().open("STPhrases.txt"),
                    StandardCharsets.UTF_8));
        } catch (IOException exception) {
            // A missing or unreadable asset becomes an unchecked failure, so construction either
            // loads both tables or throws.
            throw new IllegalStateException(exception);
        }
    }

    TraditionalConverter(Reader first, Reader second) {
        load(first);
        load(second);
    }

    private void load(Reader reader) {
        try (BufferedReader lines = new BufferedReader(reader, 32768)) {
            String line;
            while ((line = lines.readLine()) != null) {
                // Skips blank and # lines, and lines with no key before the tab or nothing after
                // it.
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int tab = line.indexOf('\t');
                if (tab <= 0 || tab + 1 >= line.length()) continue;
                int replacementStart = tab + 1;
                int replacementEnd = line.length();
                // Keeps only the first whitespace-separated word after the tab, so a line listing
                // several alternatives maps to the first.
                while (replacementStart < replacementEnd
                        && Character.isWhitespace(line.charAt(replacementStart))) replacementStart++;
                if (replacementStart >= replacementEnd) continue;
                int replacementStop = replacementStart;
                while (replacementStop < replacementEnd
                        && !Character.isWhitespace(line.charAt(replacementStop))) replacementStop++;
                String replacement = line.substring(replacementStart, replacementStop);
                Node node = root;
                for (int index = 0; index < tab; index++) {
                    node = node.children.computeIfAbsent(
                            line.charAt(index), ignored -> new Node());
                }
                node.replacement = replacement;
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    String convert(String source) {
        StringBuilder output = new StringBuilder();
        for (int start = 0; start < source.length();) {
            Node node = root;
            String matched = null;
            // Default of one char: at an unmatched position, a single UTF-16 unit is copied and
            // the scan moves on.
            int matchedEnd = start + 1;
            for (int index = start; index < source.length(); index++) {
                Node next = node.children.get(source.charAt(index));
                if (next == null) break;
                node = next;
                // Remembers the deepest node that ends an entry. For example, with entries "ab"
                // and "abcd", the input "abcx" takes "ab" and resumes at "c".
                if (node.replacement != null) {
                    matched = node.replacement;
                    matchedEnd = index + 1;
                }
            }
            output.append(matched != null ? matched
                    : source.substring(start, matchedEnd));
            start = matchedEnd;
        }
        return output.toString();
    }

    private static final class Node {
        final HashMap<Character, Node> children = new HashMap<>();
        String replacement;
    }
}
