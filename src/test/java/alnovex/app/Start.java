/*
 * Runs one activity as a start command with no assertions. The class comes from the activity
 * property and is built through Robolectric's full setup lifecycle. Host then runs any services it
 * started, so the list holds its loaded rows before they are printed and drawn.
 */
package alnovex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the activity named by the property "activity" (Audio64820 by
 * default) under Robolectric, runs the services it starts, prints its title and rows and saves a
 * PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "Audio64820");
		Activity activity = Robolectric.buildActivity(
				Class.forName("alnovex.app." + name).asSubclass(Activity.class)).setup().get();
		Host.runStartedServices();

		System.out.println("Title: " + activity.getTitle());
		ListView list = activity.findViewById(R.id.tracks);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("Row " + i + ": " + list.getItemAtPosition(i));
		}

		View window = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at its current size before drawing, so the
		// bitmap matches the window; a zero width or height would make createBitmap throw.
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream fails.
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + png.getPath());
	}
}
