/*
 * Reads its results from the view tree once AppHost has settled the launch: the title, the visible
 * texts of the track list found by a recursive walk, and the track title and times. It then
 * renders the decor view into a bitmap. Nothing is asserted, so the test passes unless a step
 * throws.
 */
package com.bramedex.lampong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start: launches Audio262148 as the launcher does, prints what the screen shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Audio262148 activity = AppHost.launch().get();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("List:");
		ViewGroup list = activity.findViewById(R.id.recycler);
		print(list);
		System.out.println("Controls: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
			+ " / " + text(activity, R.id.time_total));
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so layout must already have run during
		// launch.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/lampong-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/lampong-start.png");
	}

	private static String text(Audio262148 activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static void print(View view) {
		// Visibility is checked only on the TextView itself. Hidden ViewGroups are still walked,
		// so text inside them is printed.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + ((TextView)view).getText());
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
