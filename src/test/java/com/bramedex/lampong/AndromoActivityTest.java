/*
 * Robolectric tests of the player activity's launch state, its paused-time blinking and
 * AspectRatioImageView's measuring. Each activity test starts through AppHost. Clicks are followed
 * by AppHost.settle, so started services and queued main-thread work have run before anything is
 * checked.
 */
package com.bramedex.lampong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	@Test
	public void opensTitledWithThemeColouredControlsAndNoAd() {
		Audio262148 activity = AppHost.launch().get();
		assertEquals(activity.getString(R.string.Audio262148_activity_title), activity.getActionBar().getTitle().toString());
		TypedValue background = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// The controls' background is expected to be the theme's resolved colorBackground,
		// compared as raw colour data.
		assertEquals(background.data, ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.primary), PorterDuff.Mode.SRC_IN),
			((ImageView)activity.findViewById(R.id.play)).getColorFilter());
		assertEquals(0, ((ViewGroup)activity.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	/**
	 * Advances the main looper's clock by 500 ms twice, recording V for visible or - otherwise
	 * after each step, so a blink shows as V- or -V.
	 */
	private static String visibilityEveryHalfSecond(View view) {
		String visibilities = "";
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			visibilities += view.getVisibility() == View.VISIBLE ? "V" : "-";
		}
		return visibilities;
	}

	private static void click(Audio262148 activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.settle();
	}

	@Test
	public void currentTimeBlinksWhilePaused() {
		Audio262148 activity = AppHost.launch().get();
		View time = activity.findViewById(R.id.time_current);
		((ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
		// The click above hits the first row inside the recycler's first child, which starts that
		// track; settling lets playback begin.
		AppHost.settle();
		click(activity, R.id.pause);
		assertTrue(visibilityEveryHalfSecond(time).matches("V-|-V"));
		click(activity, R.id.play);
		// While playing, the time stays visible through both samples.
		assertEquals("VV", visibilityEveryHalfSecond(time));
		click(activity, R.id.pause);
		// Stopping from the paused state is expected to end the blinking as well.
		shadowOf(activity).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertEquals("VV", visibilityEveryHalfSecond(time));
	}

	/**
	 * Builds an AspectRatioImageView from attributes and puts it in a 400x400 frame carrying the
	 * id that targetViewId names. It gives the view a 200x100 drawable and measures it with the
	 * given specs.
	 */
	private static ImageView measured(String match, String widthRatio, int widthSpec, int heightSpec) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.matchDimension, match)
			.addAttribute(R.attr.widthRatio, widthRatio)
			.addAttribute(R.attr.targetViewId, "@id/recycler")
			.build();
		FrameLayout target = new FrameLayout(AppHost.app());
		target.setId(R.id.recycler);
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ImageView view = new AspectRatioImageView(AppHost.app(), attrs);
		target.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesToItsDrawable() {
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// An exact width of 300 with a 2:1 drawable is expected to give a height of 300 x 100 /
		// 200 = 150. Matching height 300 instead gives a width of 600.
		assertEquals(150, measured("width", "1", exactly300, unspecified).getMeasuredHeight());
		assertEquals(600, measured("height", "1", unspecified, exactly300).getMeasuredWidth());
		// With widthRatio 0.5 the expected width is half the 400 frame, 200, and the height
		// follows the drawable at 100.
		ImageView bounded = measured("width", "0.5", exactly300, unspecified);
		assertEquals(200, bounded.getMeasuredWidth());
		assertEquals(100, bounded.getMeasuredHeight());
		int within400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
		// Matching both dimensions within an AT_MOST bound of 400 gives the same 200x100.
		ImageView both = measured("width|height", "0.5", within400, within400);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}
}
