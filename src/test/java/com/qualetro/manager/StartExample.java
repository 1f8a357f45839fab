/*
 * The start example, not part of the test run: starts the stand-in backend, builds MainActivity
 * under Robolectric as the host, lets it render and writes the screen to target/start.png.
 * Run: mvn -B test -Pstart
 */
package com.qualetro.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        StubServer.restart();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("stub.dir", "target") + "/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen written to target/start.png");
        StubServer.stop();
    }
}
