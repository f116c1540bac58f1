/*
 * Renders MainActivity in a 360×720dp xhdpi Robolectric window, prints every visible non-empty
 * text in its view tree, then draws the whole decor view onto a bitmap and writes it out as a PNG
 * file.
 */
package com.zalsaro.ledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start (not a test: surefire's default run leaves it out): launches MainActivity, prints
 * the texts on its main screen and saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        // setup() drives the activity through create, start and resume, and visible() attaches its
        // window so the decor view is measured and laid out; without that its width and height
        // stay zero, and createBitmap rejects a zero size.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = a.getWindow().getDecorView();
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        print(root);
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File f = new File("target/main-screen.png");
        // PNG is lossless, so the quality of 100 has no effect. The relative path resolves against
        // the working directory, and FileOutputStream fails if the target directory is not there.
        try (FileOutputStream out = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + f.getAbsolutePath());
    }

    private static void print(View v) {
        // A hidden or gone view cuts off its whole subtree. Texts come out depth-first in child
        // index order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
