/*
 * Launches the app's launcher activity under Robolectric on a 360x640dp screen, optionally passing
 * a podcast URL and title taken from system properties. It then walks the window's view tree to
 * print the visible texts and draws the same tree into a PNG. The printed lines and the image come
 * from one rendered screen.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity (for the
 * podcast of -Durl=..., titled -DnavbarTitle=..., when given), prints the screen's texts and saves
 * it to target/screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        // The launch intent names the activity class used below, so the manifest must declare a
        // launcher activity for this package.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quarotor.branded");
        if (System.getProperty("url") != null) {
            // Both extras are set only when url is given; navbarTitle may then be null.
            intent.putExtra("url", System.getProperty("url")).putExtra("navbarTitle", System.getProperty("navbarTitle"));
        }
        // setup() drives the activity through create, start and resume, so the decor view is laid
        // out before it is read.
        View screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get().getWindow().getDecorView();
        printTexts(screen);
        // The decor view's size follows the configured 360x640dp qualifiers, and native graphics
        // mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // Shown texts print in depth-first child order. isShown also requires every ancestor to be
        // visible, so texts inside hidden containers are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
