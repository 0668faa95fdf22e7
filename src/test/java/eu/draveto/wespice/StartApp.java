package eu.draveto.wespice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts MainActivity; Host keeps its main looper and its services
 * running; then a picture of the window goes to target/start.png. -Dtab=N shows tab N first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Host.start();
		// Let startup settle for 3 s before switching tabs.
		Host.run(3000);
		// -Dtab picks the first tab shown; it defaults to 0.
		activity.tabHost.setCurrentTab(Integer.getInteger("tab", 0));
		// -Dms sets how long to run before the picture is taken; it defaults to 3000.
		Host.run(Long.getLong("ms", 3000));
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which the w480dp-h800dp qualifiers fix.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
