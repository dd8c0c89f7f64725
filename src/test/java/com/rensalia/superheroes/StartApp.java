/*
 * Starts the local wallpaper server and MainActivity, waits until the grid and the drawer have
 * data, prints the title, the drawer's categories, the cell count and the first three cell URLs,
 * and then writes a PNG of the whole window. The Config qualifiers fix the screen at 360x640 dp
 * and xhdpi, and NATIVE graphics mode makes drawing produce real pixels for the picture.
 */
package com.rensalia.superheroes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rensalia.superheroes.activities.MainActivity;
import com.rensalia.superheroes.model.entities.Preview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import wallpaperserver.WallpaperServer;

/**
 * The start command (see README): the stand-in server and MainActivity, what the main screen
 * shows, and a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        WallpaperServer.startDefault();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_grid);
        final ExpandableListView drawer = activity.findViewById(R.id.expandable_list_view);
        // Waits until the grid has at least one cell and the drawer has more than four groups;
        // await fails the test after 20 s.
        TestSupport.await("the first answers", () ->
                grid.getAdapter().getItemCount() > 0 && drawer.getExpandableListAdapter().getGroupCount() > 4);
        // No condition tells when the cell images are drawn, so the test just runs frames for 2 s:
        // the condition stays false until that time has passed.
        long until = System.currentTimeMillis() + 2000;
        TestSupport.await("the cells' images", () -> System.currentTimeMillis() > until);

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.category_text_view)).getText());
        StringBuilder categories = new StringBuilder();
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            categories.append(i == 0 ? "" : ", ").append(drawer.getExpandableListAdapter().getGroup(i));
        }
        System.out.println("Drawer: " + categories);
        System.out.println("Grid cells: " + grid.getAdapter().getItemCount());
        // Reads the adapter's private previews list by reflection; the loop below needs at least
        // three cells, or get throws.
        Field previews = grid.getAdapter().getClass().getDeclaredField("previews");
        previews.setAccessible(true);
        List<?> cells = (List<?>) previews.get(grid.getAdapter());
        for (int i = 0; i < 3; i++) {
            System.out.println("Cell " + i + ": " + ((Preview) cells.get(i)).getUrl());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap has the window's size in pixels: at xhdpi, 360 by 640 dp gives 720 by 1280
        // px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The output path comes from the screenshot.file system property and defaults to
        // target/screen.png.
        String file = System.getProperty("screenshot.file", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
