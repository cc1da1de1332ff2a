/*
 * Renders CalendarActivity's screen once under Robolectric and writes it as a PNG, so the layout
 * can be inspected without a device.
 */
package ibto.android.perioda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: opens CalendarActivity under Robolectric and saves its screen to
 * target/screen.png. Its name keeps it out of the test run; start it with
 * mvn -B test -Dtest=ScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

	@Test
	public void start() throws Exception {
		// setupActivity creates, starts and resumes the activity, so the decor view has a size to
		// draw at.
		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and try-with-resources closes the file
		// even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
