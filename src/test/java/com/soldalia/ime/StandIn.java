package com.soldalia.ime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowBuild;

/**
 * The stand-in server (stubs/server/standin.py) run for one test, on the data directory whose
 * hosts file and trust store the test JVM was started with. The device under test is made a
 * real device's build, so the code that stays offline under Robolectric talks to it.
 */
final class StandIn implements AutoCloseable {
    final File data = new File(System.getProperty("standin.dir"));
    private final Process server;

    StandIn() throws IOException {
        for (String own : new String[]{"received", "updates", "models", "features.json"}) delete(new File(data, own));
        server = new ProcessBuilder("python3", "stubs/server/standin.py", "--data", data.getPath(), "--stdin-watch")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (ready == null || !ready.startsWith("ready")) throw new IOException("the stand-in did not start");
        ShadowBuild.setFingerprint("soldalia/device/stand-in:15/1/1:user/release-keys");
    }

    /** Writes a file under the data directory. */
    File write(String path, byte[] content) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    File write(String path, String content) throws IOException {
        return write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** How many bodies of a kind arrived: a line of a .jsonl file, or a file of a logs folder. */
    int received(String what) throws IOException {
        File file = new File(data, "received/" + what);
        if (file.isDirectory()) return file.list().length;
        return file.isFile() ? Files.readAllLines(file.toPath()).size() : 0;
    }

    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            SettingsScreen.idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override public void close() throws Exception {
        server.getOutputStream().close();
        server.destroy();
        server.waitFor();
    }

    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
