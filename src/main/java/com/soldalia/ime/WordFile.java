/*
 * Imports third-party word lists into a WordDictionary.Sink, calling it once per entry with a
 * word, a code string and a weight. read looks at the first four bytes and the file name, rejects
 * ZIP archives, and hands SCEL files to the binary parser. Every other file must be TXT, TSV or a
 * Rime dictionary: it is decoded with the charset that encoding picks and parsed line by line. The
 * SCEL parser reads a syllable table first, then word groups, and joins each group's syllables
 * with spaces to form the code. Most failures surface as IOException carrying a user-facing
 * message.
 */
package com.soldalia.ime;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WordFile {
    private WordFile() {}

    static void read(File file, String name, WordDictionary.Sink sink) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // A file shorter than four bytes gets magic 0, so only its name decides the format.
            // readInt is big-endian, so a file starting with bytes 40 15 00 00 matches the SCEL
            // check.
            int magic = input.length() >= 4 ? input.readInt() : 0;
            // ZIP local file header or end-of-central-directory record
            if (magic == 0x504B0304 || magic == 0x504B0506 ||
                    lower.endsWith(".zip") || lower.endsWith(".gkbackup"))
                throw new IOException("这里只导入第三方词库。SoldaLia 备份请在「关于 → 备份和恢复」打开");
            // scel reuses the open RandomAccessFile and returns before the text path runs.
            if (magic == 0x40150000 || lower.endsWith(".scel")) {
                scel(input, sink);
                return;
            }
        }
        // A leading "---" header can also switch rime on later.
        boolean rime = lower.endsWith(".dict.yaml") || lower.endsWith(".dict.yml");
        if (!rime && !lower.endsWith(".txt") && !lower.endsWith(".tsv"))
            throw new IOException("支持 TXT、TSV、Rime 拼音词表和搜狗 SCEL");
        // encoding has already read the whole file once, and this opens it again. With the strict
        // decoder, bad bytes raise CharacterCodingException instead of being replaced.
        try (BufferedReader reader = reader(file, encoding(file))) {
            String line;
            // header is true inside the YAML block. afterHeader turns true after "..." or after
            // the first entry, so any later "---" is parsed as an ordinary entry line.
            boolean header = false;
            boolean afterHeader = false;
            // This default order applies to Rime files whose header has no columns key.
            List<String> columns = Arrays.asList("text", "code", "weight");
            while ((line = reader.readLine()) != null) {
                if (line.length() > 16 * 1024) throw new IOException("词库行过长，请检查文件格式");
                // A UTF-8 BOM decodes to U+FEFF, and trim would not remove it because it is above
                // the space character.
                if (line.startsWith("\uFEFF")) line = line.substring(1);
                String trim = line.trim();
                if (trim.isEmpty() || trim.startsWith("#")) continue;
                // A YAML header before any entry switches to the Rime format
                if (!afterHeader && trim.equals("---")) {
                    rime = true;
                    header = true;
                    continue;
                }
                if (header) {
                    if (trim.equals("...")) { afterHeader = true; header = false; }
                    else if (trim.startsWith("columns:")) {
                        String value = trim.substring("columns:".length()).trim();
                        // Only an inline list is accepted. "[text, weight]" becomes [text,
                        // weight], so indexOf("code") is -1 and the code stays "".
                        if (!value.startsWith("[") || !value.endsWith("]"))
                            throw new IOException("请将 Rime 的 columns 写成单行列表");
                        columns = Arrays.asList(value.substring(1, value.length() - 1)
                                .replace(" ", "").split(","));
                        if (!columns.contains("text"))
                            throw new IOException("Rime 词表缺少 text 列");
                    }
                    continue;
                }

                String word;
                String code = "";
                int weight = 1;
                // A limit of -1 keeps trailing empty fields, so "词\t" yields two fields.
                String[] fields = line.split("\t", -1);
                if (rime) {
                    word = field(fields, columns.indexOf("text"));
                    code = field(fields, columns.indexOf("code"));
                    weight = weight(field(fields, columns.indexOf("weight")));
                } else if (fields.length > 1) {
                    String first = fields[0];
                    String second = fields[1];
                    // The columns are swapped when only the second one is a Han word. For example,
                    // "ni hao\t你好" gives the word 你好 with "ni hao" as the second column.
                    if (!WordReadings.validWord(first.trim()) && WordReadings.validWord(second.trim())) {
                        first = second;
                        second = fields[0];
                    }
                    word = first;
                    if (fields.length > 2) weight = weight(fields[2]);
                    // A numeric second column is the weight and overrides any third column. For
                    // example, "你好\t500" gives weight 500 and an empty code.
                    if (second.trim().matches("[0-9]+")) weight = weight(second);
                    else code = second;
                } else {
                    // A single-column line keeps code "" and weight 1.
                    word = trim;
                }
                sink.word(word, code, weight);
                afterHeader = true;
            }
            // The file ended before the closing "..." of its header.
            if (header) throw new IOException("Rime 词表的文件头不完整");
        }
    }

    /**
     * Missing columns give "", both for index -1 from indexOf and for rows that are too short.
     */
    private static String field(String[] row, int index) {
        return index >= 0 && index < row.length ? row[index].trim() : "";
    }

    /**
     * Parsing as a double accepts decimals and a percent sign, and the result is truncated and
     * clamped to 1..100000000. For example, "12.7%" gives 12, while "0" and "abc" both give 1.
     */
    private static int weight(String value) {
        try {
            return Math.max(1, Math.min(100000000,
                    (int) Double.parseDouble(value.trim().replace("%", ""))));
        } catch (NumberFormatException e) { return 1; }
    }

    /**
     * A UTF-16 byte-order mark decides first. Otherwise the whole file is trial-decoded as strict
     * UTF-8, and any malformed sequence falls back to GB18030. An empty file counts as UTF-8.
     */
    private static Charset encoding(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            int a = input.read(); int b = input.read();
            if (a == 0xFF && b == 0xFE) return StandardCharsets.UTF_16LE;
            if (a == 0xFE && b == 0xFF) return StandardCharsets.UTF_16BE;
        }
        try (Reader reader = reader(file, StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            while (reader.read(buffer) != -1) {}
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException ignore) {
            return Charset.forName("GB18030");
        }
    }

    private static BufferedReader reader(File file, Charset encoding) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file),
                encoding.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)));
    }

    /**
     * The value is little-endian, so bytes 34 12 give 0x1234.
     */
    private static int u16(RandomAccessFile input) throws IOException {
        int a = input.readUnsignedByte(); int b = input.readUnsignedByte();
        return (b << 8) | a;
    }

    private static String text(RandomAccessFile input, int bytes) throws IOException {
        // The length must be positive, even and at most 8192 bytes, which is 4096 UTF-16 units.
        if (bytes <= 0 || (bytes & 1) != 0 || bytes > 8192) throw new IOException("SCEL 字符长度异常");
        byte[] data = new byte[bytes];
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_16LE);
    }

    private static void scel(RandomAccessFile input, WordDictionary.Sink sink) throws IOException {
        input.seek(0);
        if (input.readInt() != 0x40150000) throw new IOException("SCEL 文件头无效");
        int flag = input.readUnsignedByte();
        if ((flag != 0x44 && flag != 0x45) || input.readUnsignedByte() != 0x43 ||
                input.readUnsignedByte() != 0x53 || input.readUnsignedByte() != 0x01)
            throw new IOException("暂不支持该版本的 SCEL");
        // Flag 0x44 puts the word groups at 0x2628, and 0x45 puts them at 0x26C4.
        int wordGroupsOffset = flag == 0x44 ? 0x2628 : 0x26C4;
        if (input.length() < wordGroupsOffset) throw new EOFException("SCEL 文件不完整");
        // The syllable table at this offset starts with its entry count.
        input.seek(0x1540);
        int size = u16(input);
        // skip the second header field
        u16(input);
        if (size < 1 || size > 2048) throw new IOException("SCEL 拼音表无效");
        Map<Integer, String> pinyin = new HashMap<>();
        for (int index = 0; index < size; index++) {
            int id = u16(input);
            String syllable = text(input, u16(input));
            // The syllable table must end before the word groups begin.
            if (input.getFilePointer() > wordGroupsOffset) throw new IOException("SCEL 拼音表越界");
            pinyin.put(id, syllable);
        }

        input.seek(wordGroupsOffset);
        while (input.getFilePointer() < input.length()) {
            // Each group holds a word count, the byte length of its syllable indices, the indices,
            // and then the words that share that reading.
            int count = u16(input);
            int codeBytes = u16(input);
            // codeBytes counts two bytes per syllable index, so 4 means two syllables.
            if (count == 0 || codeBytes == 0 || (codeBytes & 1) != 0 || codeBytes > 2048)
                throw new IOException("SCEL 词组结构无效");
            StringBuilder code = new StringBuilder();
            for (int index = 0; index < codeBytes; index += 2) {
                String syllable = pinyin.get(u16(input));
                if (syllable == null) throw new IOException("SCEL 拼音索引无效");
                if (index > 0) code.append(' ');
                code.append(syllable);
            }
            for (int index = 0; index < count; index++) {
                String word = text(input, u16(input));
                // After each word comes an extra block, whose first two bytes are read as the
                // weight. seek(next) then skips whatever else the block holds.
                int extra = u16(input);
                long next = input.getFilePointer() + extra;
                if (next > input.length()) throw new EOFException("SCEL 文件不完整");
                int weight = extra >= 2 ? u16(input) : 1;
                input.seek(next);
                // A stored weight of 0 is raised to 1.
                sink.word(word, code.toString(), Math.max(1, weight));
            }
        }
    }
}
