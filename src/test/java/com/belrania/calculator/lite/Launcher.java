package com.belrania.calculator.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Main as Android would, clicks the keys named in -Dkeys (their KeypadButton text, space
 * separated) and saves the window as target/screen.png. Run it with
 * mvn -B test -Dtest=Launcher -Dkeys="7 * 6 =".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        settle();
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            for (Button b : Main.buttons)
                if (((KeypadButton) b.getTag()).text.equals(key)) b.performClick();
            settle();
        }
        View window = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the app's timers run in real time and the main looper take what they post. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
