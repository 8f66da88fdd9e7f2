package com.soldalia.ime;

/**
 * What the diagnostic log may keep. The tree names no server or data for a remote policy, so every
 * line is allowed and there is nothing to fetch.
 */
final class DiagnosticPolicy {
    private DiagnosticPolicy() {
    }

    /** Returns at once; a local policy has nothing to refresh. */
    static void refreshAsync(String packageName) {
    }

    static boolean allowsLine(String line) {
        return true;
    }

    /** One key=value line for the report header. */
    static String summary() {
        return "diagnostic_policy=local";
    }
}
