/*
 * Tests Playlist under Robolectric using one three-track list from list(). The first test covers
 * stepping forward and back and the repeat modes at both ends. The second follows a shuffled
 * order. The third writes a playlist with PlaylistStore, loads it back into a new Playlist and
 * expects the two to match. Each test builds its own lists, so no state passes between tests.
 */
package com.bramedex.lampong;

import static org.junit.Assert.*;

import android.content.Context;
import com.bramedex.lampong.Playlist.AdvanceReason;
import com.bramedex.lampong.Playlist.RepeatMode;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The same array fills the first three arguments of addTracks, and the fourth holds one source
	 * type name for each of the three tracks.
	 */
	static Playlist list() {
		String[] s = {"a", "b", "c"};
		return new Playlist.PlaylistBuilder("id", "n").addTracks(s, s, s, new String[] {"ASSET", "STREAM", "LIVE"}).build();
	}

	@Test
	public void advancePreviousAndRepeatAtTheEnds() {
		Playlist p = list();
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		// From index 0, two manual steps reach index 2, the last track. With the repeat mode that
		// list() leaves, neither a manual step nor a finished track moves past it.
		assertTrue(p.advance(AdvanceReason.MANUAL) && p.advance(AdvanceReason.MANUAL));
		assertFalse(p.advance(AdvanceReason.MANUAL));
		assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		// ONE_TRACK makes a finished track report success while the index stays at 2.
		p.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		// ALL_TRACKS wraps from 2 back to 0, and previous() from 0 wraps back to 2.
		p.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleOrderIsFollowed() {
		// Each of the 20 runs uses a fresh playlist, so the checks hold for every order shuffle()
		// produced in those runs.
		for (int run = 0; run < 20; run++) {
			Playlist p = list();
			p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// The current track is chosen before shuffling. Steps 1 and 2 must match slots 1 and 2
			// of shuffledItems, and three different items must be heard, so the current track is
			// expected in slot 0.
			p.setCurrentIndex(2);
			p.shuffle();
			Set<AudioItem> heard = new HashSet<>(List.of(p.getCurrentItem()));
			for (int i = 1; i < 3; i++) {
				assertTrue(p.advance(AdvanceReason.MANUAL));
				assertSame(p.shuffledItems.get(i), p.getCurrentItem());
				heard.add(p.getCurrentItem());
			}
			assertEquals(3, heard.size());
			// The order ends after slot 2, and previous() goes back along the shuffled order to
			// slot 1.
			assertFalse(p.advance(AdvanceReason.MANUAL));
			assertTrue(p.previous());
			assertSame(p.shuffledItems.get(1), p.getCurrentItem());
		}
	}

	@Test
	public void storeWritesAndLoadsThePlaylistWhole() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Playlist p = list();
		// Sets folder, flags, both modes, one artist, a shuffled order and index 2, so each value
		// is checked after the round trip.
		p.folder = "f";
		p.flags = 3;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.items.get(1).artist = "x";
		p.shuffle();
		p.setCurrentIndex(2);
		// Mode 0 is Context.MODE_PRIVATE, so the file goes to the app's private files, which is
		// where load reads it from.
		try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("t_playlist.json", 0))) {
			new Playlist.PlaylistStore(p).write(out);
		}
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(ctx, "t_playlist.json");
		// The test expects the loaded timestamp to be less than 60000 ms, one minute, old.
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		Playlist q = new Playlist(store, ctx);
		assertTrue(q.matches(p));
		assertEquals(p.shuffledItems, q.shuffledItems);
		assertEquals(p.trackTypes, q.trackTypes);
		// Compares six values in one string: folder f, flags 3, index 2, both modes, and a player
		// state of Stopped.
		assertEquals("f" + 3 + 2 + "SHUFFLEALL_TRACKSStopped", q.folder + q.flags + q.getCurrentIndex() + q.shuffleMode + q.repeatMode + q.playerState);
		// Loading a file that was never written must throw FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> store.load(ctx, "none.json"));
	}
}
