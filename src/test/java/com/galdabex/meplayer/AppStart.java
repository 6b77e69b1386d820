package com.galdabex.meplayer;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): launches the app on the folder named by -Dmedia as external storage,
 * writes the screen to -Dpng (target/start.png) and prints the texts shown. Left out of the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without -Dmedia this is "media", resolved from the working directory.
        File media = new File(System.getProperty("media", "media")).getAbsoluteFile();
        assertTrue("no folder " + media, media.isDirectory());
        AppHost.prepare(media);
        TabRoot root = AppHost.startTabRoot();

        View screen = root.getWindow().getDecorView();
        // The size comes from the screen qualifiers; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        for (String text : AppHost.shownTexts(screen))
            System.out.println("  " + text);
    }
}
