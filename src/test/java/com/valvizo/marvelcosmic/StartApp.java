package com.valvizo.marvelcosmic;

import static com.valvizo.marvelcosmic.AppDriver.*;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the manifest's launcher activity through its application, lets the splash play
 * and the game start, and saves what the screen shows as target/start-splash.png and target/start-pad.png.
 * Run by name (see the README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.start().get();
        Thread.sleep(1500); // the splash fades in on the real clock
        idle(1500);
        save(draw(content(activity)), "target/start-splash.png");
        idle(6000);
        save(draw(content(activity)), "target/start-pad.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
