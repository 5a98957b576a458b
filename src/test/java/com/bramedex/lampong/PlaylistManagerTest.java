/*
 * Robolectric tests of the playlist shown at launch, the shuffle and repeat indicators, and the
 * load, save and cancel broadcasts of the Audio262148_PlaylistManager service. Persistence is
 * checked by destroying the activity and launching it again through AppHost.
 */
package com.bramedex.lampong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by the manager's action and broadcast names.
	 */
	static final String M = "com.bramedex.lampong.Audio262148.PlaylistManager.";

	static Playlist list(Audio262148 a) {
		return ((PlaylistAdapter)((android.support.v7.widget.RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	static void click(Audio262148 a, int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	static MenuItem refresh(Audio262148 a) {
		// Builds a fresh menu so the test can see which items onCreateOptionsMenu adds. Refresh is
		// expected only once a saved playlist exists.
		Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.refresh);
	}

	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView)v).getText() + "|";
		}
		String s = "";
		// The instanceof test in the loop condition makes any view that is neither a TextView nor
		// a ViewGroup add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			s += texts(((ViewGroup)v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void firstStartShowsBundledTracksAndNextPrevMoveTheCurrentTrack() {
		Audio262148 a = AppHost.launch().get();
		String shown = texts(a.findViewById(R.id.recycler));
		for (String s : a.getResources().getStringArray(R.array.Audio262148_track_titles)) {
			assertTrue(shown, shown.contains(s));
		}
		assertTrue(shown.contains("Drums by the river"));
		assertNull(refresh(a));
		click(a, R.id.next);
		// Next moves the current index from 0 to 1. Two prevs from there are expected to stop at 0
		// rather than wrap.
		assertEquals(1, list(a).getCurrentIndex());
		click(a, R.id.prev);
		click(a, R.id.prev);
		assertEquals(0, list(a).getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatSayWhatTheyDoAndAreKeptAcrossRestart() {
		ActivityController<Audio262148> c = AppHost.launch();
		Audio262148 a = c.get();
		click(a, R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// With shuffle on, the shuffled order must still hold every playlist item.
		assertTrue(list(a).shuffledItems.containsAll(list(a).items));
		click(a, R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The activity is torn down and relaunched, so the modes must come back from stored state.
		c.pause().stop().destroy();
		a = AppHost.launch().get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list(a).shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, list(a).repeatMode);
		click(a, R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void managerBroadcastsAndSavedPlaylistLoadsWithRefresh() {
		ActivityController<Audio262148> c = AppHost.launch();
		Audio262148 a = c.get();
		List<String> got = new ArrayList<>();
		IntentFilter f = new IntentFilter();
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			f.addAction(M + "broadcast." + s);
		}
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent i) {
				// Drops the prefix plus the 10 characters of "broadcast.", so a PLAYLIST_SAVED
				// broadcast with no status extra is recorded as "PLAYLIST_SAVED null".
				got.add(i.getAction().substring(M.length() + 10) + " " + i.getStringExtra("com.bramedex.lampong.PlaylistManager.extra.STATUS"));
			}
		}, f);
		a.startService(Audio262148_PlaylistManager.createLoadIntent(a, "none.json"));
		AppHost.settle();
		a.startService(Audio262148_PlaylistManager.createLoadIntent(a, "Audio262148_playlist.json"));
		AppHost.settle();
		// The cancel is queued ahead of the third load.
		a.startService(new Intent(M + "action.CANCEL", null, a, Audio262148_PlaylistManager.class));
		a.startService(Audio262148_PlaylistManager.createLoadIntent(a, "Audio262148_playlist.json"));
		AppHost.settle();
		// The missing file reports NOT_FOUND, and the first real load expands, saves and reports
		// loaded. The cancelled load saves and then reports ERROR CANCELLED_LOADING.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null,"
			+ " PLAYLIST_SAVED null, ERROR CANCELLED_LOADING]", got.toString());
		// The edit lives only in memory until the SAVE action writes it to the playlist file,
		// which the relaunch then reads back.
		list(a).items.get(0).artist = "from file";
		a.startService(new Intent(M + "action.SAVE", null, a, Audio262148_PlaylistManager.class)
			.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", "Audio262148_playlist.json"));
		AppHost.settle();
		c.pause().stop().destroy();
		a = AppHost.launch().get();
		assertEquals("from file", list(a).getItem(0).artist);
		assertNotNull(refresh(a));
		// Refresh is expected to reload the bundled playlist, dropping the edited artist and
		// giving three items in the stated folder with status SAVED.
		shadowOf(a).clickMenuItem(R.id.refresh);
		AppHost.settle();
		assertNull(list(a).getItem(0).artist);
		assertEquals(3, list(a).size());
		assertEquals("Audio262148/playlist_743787_591227_262148", list(a).folder);
		assertEquals(PlaylistStatus.SAVED, Audio262148_PlaylistManager.readStatus(a));
	}
}
