package com.rensalia.superheroes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rensalia.superheroes.activities.MainActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import wallpaperserver.WallpaperServer;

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

    /**
     * Stands on the service's port instead of the stand-in server until closed: each request gets
     * reply as it is, or, when reply is null, no answer and its connection closed after 3 s.
     */
    public static Closeable serve(final String reply) throws IOException {
        WallpaperServer.startDefault().stop();
        final ServerSocket server = new ServerSocket(WallpaperServer.PORT, 50, InetAddress.getLoopbackAddress());
        final List<Socket> held = new CopyOnWriteArrayList<>();
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    held.add(socket);
                    new Thread(() -> answer(socket, reply)).start();
                }
            } catch (IOException closed) {
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return () -> {
            server.close();
            for (Socket socket : held) {
                socket.close();
            }
            WallpaperServer.startDefault();
        };
    }

    private static void answer(Socket socket, String reply) {
        try (Socket s = socket) {
            if (reply == null) {
                Thread.sleep(3000);
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            while (!in.readLine().isEmpty()) {
            }
            s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
        }
    }

    /** Waits drawing the screen each frame, as the drawer's and pager's animations advance while drawn. */
    public static void awaitDrawn(Activity activity, String what, final Callable<Boolean> done) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        await(what, () -> {
            decor.draw(canvas);
            return done.call();
        });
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
