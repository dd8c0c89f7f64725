package com.rensalia.superheroes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.rensalia.superheroes.activities.MainActivity;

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

    /** Taps the grid cell at position once page 1 has arrived, as a user does; returns the intent it starts. */
    public static Intent tapCell(MainActivity main, int position) throws Exception {
        final RecyclerView grid = main.findViewById(R.id.recycler_grid);
        await("page 1", () -> grid.getAdapter().getItemCount() > 0);
        grid.scrollToPosition(position);
        frame();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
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
