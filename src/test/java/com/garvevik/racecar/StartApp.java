/*
 * Starts the soundboard, prints the action bar title and the numbered sound titles, checks that
 * there are four, then draws the window's decor view into a bitmap and saves it as a PNG.
 */
package com.garvevik.racecar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README): opens the soundboard, prints the sounds it lists and
 * writes what the screen shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        Audio93781 activity = Robolectric.buildActivity(Audio93781.class).setup().get();
        device.settle();

        System.out.println(activity.getActionBar().getTitle());
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i).title);
        }
        assertEquals(4, adapter.getItemCount());

        View screen = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size; the NATIVE graphics mode on the class
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there; PNG
        // is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
