/*
 * Robolectric tests of playback as the user drives it: tapping rows, the play, pause and skip
 * buttons, the menu, seeking, sharing and playback failures. Each test launches through AppHost
 * and checks both the views and the AudioService. AppHost.settle runs after every action so its
 * effects have arrived.
 */
package com.bramedex.lampong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Audio262148 activity;
	private AudioService service;

	@Before
	public void launch() {
		activity = AppHost.launch().get();
		service = AppHost.service(AudioService.class);
	}

	private View row(int position) {
		// Rows sit inside the recycler's first child, so position counts rows of that inner group.
		return ((ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	private void tap(int position) {
		row(position).performClick();
		AppHost.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		AppHost.settle();
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private String track() {
		return service.getCurrentItem().title;
	}

	private void finishTrack() {
		// Fires the shadow player's completion listener as if the current track had played to its
		// end.
		shadowOf(service.mediaPlayer).invokeCompletionListener();
		AppHost.settle();
	}

	private String shared() {
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingATrackPlaysIt() {
		tap(1);
		assertEquals("River Drums", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// Every track lasts TRACK_MILLIS (60000 ms) through AppHost's media info, so the bar's
		// maximum is that value and the total reads 1:00.
		assertEquals(AppHost.TRACK_MILLIS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.playlist_item_current).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.playlist_item_current).getVisibility());
	}

	@Test
	public void pauseAndPlayResumeAndStopResets() {
		tap(0);
		// Advancing the main looper's clock by five seconds is expected to move the playback
		// position forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int position = service.getPosition();
		assertTrue(position > 0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Five paused seconds must not shift the position by more than 100 ms.
		assertEquals(position, service.getPosition(), 100);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextPreviousAndTrackEndsFollowTheRepeatMode() {
		// Under the default repeat mode, track 0 is Morning Bells: next gives River Drums, prev
		// returns, and completion moves on to River Drums. Completing the last row (2) stops.
		// Repeat single then replays Evening Flute, and repeat all wraps from it to Morning Bells.
		tap(0);
		click(R.id.next);
		assertEquals("River Drums", track());
		click(R.id.prev);
		assertEquals("Morning Bells", track());
		finishTrack();
		assertEquals("River Drums", track());
		assertTrue(service.isPlaying());
		tap(2);
		finishTrack();
		assertTrue(service.isStopped());
		menu(R.id.repeat_mode_single);
		tap(2);
		finishTrack();
		assertEquals("Evening Flute", track());
		assertTrue(service.isPlaying());
		menu(R.id.repeat_mode_all);
		finishTrack();
		assertEquals("Morning Bells", track());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true stands for a drag to 30000 ms, which shows as
		// 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		AppHost.settle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shareSendsThePlayingOrTheChosenTrack() {
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Morning Bells", shared());
		// A long press opens the row's item dialog, and the entry labelled Share is found by its
		// text and clicked.
		row(2).performLongClick();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if ("Share".equals(items.getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		assertEquals("Listening to Evening Flute", shared());
		menu(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		// A URL that names no file makes preparing fail, so the title shows the error and playback
		// stops.
		service.getPlaylist().getItem(1).url = "missing.ogg";
		tap(1);
		assertEquals("Unable to play River Drums", text(R.id.track_title));
		assertTrue(service.isStopped());
		tap(0);
		// Raises a playback error on the running track to cover a failure after a successful
		// start.
		shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AppHost.settle();
		assertEquals("Unable to play Morning Bells", text(R.id.track_title));
		assertTrue(service.isStopped());
	}
}
