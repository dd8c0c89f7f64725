package com.rensalia.superheroes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper while the app waits for the stand-in server. */
public final class TestSupport {
    /** Runs the main looper for one 16 ms frame, so layout and drawing happen too. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private TestSupport() {
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            frame();
            Thread.sleep(10);
        }
        frame();
    }
}
