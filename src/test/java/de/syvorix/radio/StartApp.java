/*
 * Runs as a JUnit test under Robolectric with native graphics, so the view tree really draws into
 * a Bitmap. It starts the app through AppHost and runs the main looper until FreierPunkt holds
 * both text and link and the Freier Punkt button is visible. It then idles 500 ms more before
 * drawing the decor view.
 */
package de.syvorix.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.syvorix.R;
import de.syvorix.radio.data.FreierPunkt;
import de.syvorix.radio.gui.ActMain;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts ActMain as the launcher does, waits for the start
 * screen's data and writes a PNG of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActMain activity = AppHost.start();
        AppHost.idleUntil("the Freier Punkt button", () -> !FreierPunkt.isEmpty()
                && activity.findViewById(R.id.start_btn_nav_freierpunkt).getVisibility() == View.VISIBLE);
        AppHost.idle(500);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png);
    }
}
