package com.privivo.atem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: starts the API stand-in (stubs/api.py, the README's command) on the port the
 * strings name, resets the app's singletons between tests, and runs the main looper until
 * Volley's answers have arrived.
 */
final class StandIn {
    private static Process process;

    static void start() throws Exception {
        stop();
        File basedir = new File(System.getProperty("atem.basedir", "."));
        process = new ProcessBuilder("python3", "stubs/api.py", System.getProperty("atem.port", "18090"))
                .directory(basedir).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("API stand-in")) throw new IllegalStateException("stand-in: " + line);
    }

    static void stop() throws Exception {
        if (process != null) {
            process.destroyForcibly();
            process.waitFor();
            process = null;
        }
    }

    /** Sends the stand-in a signal: STOP holds its answers back, as a slow server does, until CONT. */
    static void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }

    /** A new app for each test: the singletons hold the previous test's context. */
    static void resetSingletons() throws Exception {
        Field volley = VolleySingleton.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        VolleySingleton old = (VolleySingleton) volley.get(null);
        if (old != null) old.getRequestQueue().stop();
        volley.set(null, null);
        Field app = AppSingleton.class.getDeclaredField("mInstance");
        app.setAccessible(true);
        app.set(null, null);
        // FileProvider keeps the files folder of the first test it served.
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (Volley answers through it). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending work (requests, transactions) finish when there is nothing to wait for. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
