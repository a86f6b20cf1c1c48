package com.evrelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.evrelor.standin.RestStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the app against the REST stand-in and writes a picture of
 * the first screen to target/screenshots/start.png (or where -Dscreenshot.dir points).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshotTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenshotOfTheFirstScreen() throws Exception {
        RestStandIn server = StandIn.start();
        try {
            server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550101", "pw");
            // until LoginActivity lands: the villager app as a stored login opens it
            Activity a = Villager.launch(server);
            ImageView card = (ImageView) a.findViewById(R.id.imageWishes);
            // Polls at most 100 times, each time advancing the looper by 100 ms and sleeping 20 ms
            // of real time. It stops early as soon as the card holds a BitmapDrawable.
            for (int i = 0; i < 100 && !(card.getDrawable() instanceof BitmapDrawable); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // let Picasso finish
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // and its fade-in
            View root = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the picture covers the whole
            // window, system decoration included.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The folder comes from the screenshot.dir system property and falls back to
            // target/screenshots relative to the working directory.
            File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // compress returns false when the PNG cannot be written, which fails the test
                // before anything is printed.
                assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
            }
            System.out.println("SCREENSHOT " + out.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
            // A file of 1000 bytes or less fails the test, which rules out an empty or nearly
            // empty picture.
            assertTrue(out.length() > 1000);
        } finally {
            server.stop();
        }
    }
}
