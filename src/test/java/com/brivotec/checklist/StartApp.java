/*
 * Runs with native graphics so views draw real pixels. HomeActivity is drawn and saved before the
 * looper runs past the splash. Whichever activity the splash starts is then built from that
 * intent, given time to settle, and saved as well.
 */
package com.brivotec.checklist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: launches HomeActivity (the manifest's launcher) under Robolectric,
 * follows the intent it starts after the splash, and saves each screen as target/screen-NAME.png.
 * -Dpin=NNNN stores that PIN first, as Main6Activity does, so the start leads to the PIN screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String pin = System.getProperty("pin");
        // Built without setup only to obtain a Context, so the PIN is stored before the real
        // launch reads it.
        Activity home = Robolectric.buildActivity(HomeActivity.class).get();
        if (pin != null) {
            Main6Activity.setDefaults("securityPin", pin, home);
            Main6Activity.setDefaults("isPinGenerated", "1", home);
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        save(home);
        // 1200 ms covers the splash delay, so the next activity has been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(home).getNextStartedActivity();
        // The class named in the intent is loaded and built with that intent, so either the main
        // screen or the PIN screen is handled.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save(screen);
    }

    /**
     * Lays the decor view out at a fixed 480 by 800 and draws it into a bitmap. The target folder
     * must already exist, since FileOutputStream does not create it.
     */
    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file.getAbsolutePath());
    }
}
