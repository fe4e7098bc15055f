/*
 * Starts MainActivity with the launcher intent under native graphics and draws its whole decor
 * view into an ARGB bitmap of the same size. The bitmap is written as a PNG and the file's path is
 * printed. It asserts nothing and serves to run the app and look at its main screen.
 */
package com.app.digitalsignage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: runs the player in its host as the launcher starts it and saves its main screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PlayerTest.launcherIntent()).setup().get();
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the run's working directory. FileOutputStream throws
        // if the target directory does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
