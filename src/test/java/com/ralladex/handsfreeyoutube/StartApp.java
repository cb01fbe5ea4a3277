/*
 * Runs the app once on the host: it starts StubServer, builds MainActivity through its lifecycle
 * and lets the looper and background threads work for about six seconds. It then renders the
 * window's root view into a PNG and prints each visible, non-empty text in tree order.
 */
package com.ralladex.handsfreeyoutube;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralladex.handsfreeyoutube.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The start command's launcher (mvn -q test -Pstart), the host's part only: starts the stand-in
 * server, creates MainActivity, lets it run, writes target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each of the thirty rounds advances the main looper 100 ms and sleeps 100 ms of real
        // time, so replies posted from other threads can arrive and be handled.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes draw() put real pixels into the
        // bitmap.
        decor.draw(new Canvas(bitmap));
        // The test.build.dir system property picks the output folder, falling back to target
        // relative to the working directory.
        File out = new File(System.getProperty("test.build.dir", "target"), "screen.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out);
        printTexts(decor);
        StubServer.stop();
    }

    private static void printTexts(View view) {
        // A view that is not visible ends the walk for its whole subtree, so children marked
        // VISIBLE under a hidden parent are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
