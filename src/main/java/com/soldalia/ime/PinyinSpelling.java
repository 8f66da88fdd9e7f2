package com.soldalia.ime;

final class PinyinSpelling {
    private PinyinSpelling() {}

    // Normalizes ü spellings: lue/nue become lve/nve, and jv/qv/xv/yv become
    // ju/qu/xu/yu. Plain lu/nu are left as they are.
    static String canonical(String pinyin) {
        // Returns the input unchanged when no rewrite could apply. For example, "jvan" becomes
        // "juan" and "nue" becomes "nve".
        if (pinyin.indexOf('v') < 0 && !pinyin.contains("lue") && !pinyin.contains("nue")) {
            return pinyin;
        }
        return pinyin.replace("lue", "lve").replace("nue", "nve")
                .replace("jv", "ju").replace("qv", "qu")
                .replace("xv", "xu").replace("yv", "yu");
    }
}
