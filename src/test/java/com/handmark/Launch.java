/*
 * Drives one launch of the app and shows its result. TestApp.launch brings up the servers and the
 * launcher activity, then idleFor waits the milliseconds in the "settle" system property (5000
 * when unset). The visible texts of the window are printed and the decor view is drawn into a PNG.
 */
package com.handmark;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (README): mvn -B test -Dtest=Launch. Starts the replacement servers and
 * the launcher activity, lets it settle, prints what the screen shows and writes
 * target/launch.png. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class Launch {

	@Test
	public void run() throws Exception {
		Activity activity = TestApp.launch();
		TestApp.idleFor(Long.getLong("settle", 5000));
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " shows:");
		for (String text : TestApp.texts(decor)) {
			System.out.println("  " + text);
		}
		// Math.max(1, ...) keeps the size valid when the decor has not been laid out and reports
		// 0, since createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== window written to " + png.getAbsolutePath());
	}
}
