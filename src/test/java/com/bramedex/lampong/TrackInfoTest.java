/*
 * Tests the track-information dialog opened from a playlist row's context menu, and
 * MetadataFetchTask, which reads a stream's status page. Before each test, a local HTTP server
 * starts on a free port, and it stops after each test. It answers /on/7.html with a status line,
 * /gone/ paths with 404 and every other path with a page lacking status, and it counts requests
 * for /bad/7.html. The static helpers select and items are also used by SetRingtoneTest.
 */
package com.bramedex.lampong;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Counts requests for /bad/7.html, so a test can check that a page without status is fetched
	 * only once.
	 */
	private int badHits;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// Only /on/7.html gets the comma-separated status fields. The tests expect 5 current
			// listeners, 100 as the maximum, 128 kbps, and a description that keeps its inner
			// comma.
			byte[] body = ("/on/7.html".equals(path) ? "<html><body>5,1,10,100,4,128,Night, Song</body></html>"
				: "<html>no status</html>").getBytes();
			badHits += "/bad/7.html".equals(path) ? 1 : 0;
			// The tests expect ERROR_UNREADABLE from this 404. Every other path gets 200.
			x.sendResponseHeaders(path.startsWith("/gone/") ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Builds the row's context menu fresh and selects every entry whose title equals the given
	 * string, then settles. A title that is not in the menu selects nothing and raises no error.
	 */
	static void select(Audio262148 activity, int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
		AppHost.settle();
	}

	private static String row(int id) {
		// Reads one row of the newest dialog and gives null unless the view is VISIBLE, so a
		// hidden row and an absent value read the same.
		TextView text = ShadowDialog.getLatestDialog().findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	static List<AudioItem> items(Audio262148 activity) {
		// Returns the adapter's playlist item list itself, so items a test adds become rows the
		// activity's menus can reach.
		return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist.items;
	}

	/**
	 * Appends a LIVE item at the local server plus path, opens its track info and returns its
	 * position. The server counts and answers requests for that path followed by 7.html.
	 */
	private int live(Audio262148 activity, String path) {
		List<AudioItem> items = items(activity);
		items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path, "Radio", "", AudioItem.Source.LIVE));
		select(activity, items.size() - 1, R.string.audio_context_menu_track_info);
		return items.size() - 1;
	}

	@Test
	public void bundledTrackShowsTagsAndHidesEmptyRows() {
		// Every file descriptor is mapped to the key asset, so metadata added under that key is
		// what the retriever returns for the bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ann Lee");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
		select(AppHost.launch().get(), 0, R.string.audio_context_menu_track_info);
		// Title and description are expected from the app's own track data. No album was added, so
		// that row must be hidden.
		assertEquals("Morning Bells", row(R.id.title_text));
		assertEquals("Ann Lee", row(R.id.artist_text));
		assertEquals("2001", row(R.id.year_text));
		assertNull(row(R.id.album_text));
		assertEquals("Bells at sunrise", row(R.id.description_text));
	}

	@Test
	public void liveStreamShowsStatusAndAFailedPageIsNotAskedAgain() {
		Audio262148 activity = AppHost.launch().get();
		// The /bad/ page has no status, so the status row stays hidden. Opening the same track
		// info again must not fetch the page a second time.
		int bad = live(activity, "/bad/");
		assertEquals("Radio", row(R.id.title_text));
		assertNull(row(R.id.shoutcast_text));
		select(activity, bad, R.string.audio_context_menu_track_info);
		assertEquals(1, badHits);
		activity.removeDialog(2); // Robolectric prepares a dialog only once
		live(activity, "/on/");
		// The (?s) flag lets .* cross line breaks between the status lines.
		assertTrue(row(R.id.shoutcast_text).matches("(?s)Status: online.*Current listeners: 5 of 100.*Bitrate: 128 kbps"));
	}

	@Test
	public void trackInfoSurvivesRecreate() {
		ActivityController<Audio262148> controller = AppHost.launch();
		// After recreate, the dialog must still show track 1's title and description.
		select(controller.get(), 1, R.string.audio_context_menu_track_info);
		controller.recreate();
		AppHost.settle();
		controller.get().showDialog(2); // Activity's restore, which Robolectric skips
		assertEquals("River Drums", row(R.id.title_text));
		assertEquals("Drums by the river", row(R.id.description_text));
	}

	/**
	 * Runs the task on four URLs and records each error code only when it arrives on the main
	 * looper. A callback from any other thread adds a string instead, which fails the final list
	 * comparison.
	 */
	@Test
	public void statusPageErrorCodesReachTheMainThreadAlone() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		List<Object> heard = new ArrayList<>();
		MetadataFetchTask.TrackLoadListener listener = new MetadataFetchTask.TrackLoadListener() {
			public void onTrackLoaded(StreamInfo info) {
				heard.add(info);
			}

			public void onTrackLoadError(String url, int code) {
				heard.add(Looper.myLooper() == Looper.getMainLooper() ? code : "off the main thread");
			}
		};
		// The URLs are a stream path on the status server, a page without status, a 404 and a
		// string that is not a URL. They are expected to give one StreamInfo, then three error
		// codes in that order.
		for (String url : List.of(base + "/on/;stream.mp3", base + "/bad/", base + "/gone/", "nothing")) {
			// get() waits for the background work, and idling the main looper then runs the
			// callbacks queued there, so results arrive in URL order.
			new MetadataFetchTask(listener).execute(url).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		StreamInfo info = (StreamInfo)heard.get(0);
		assertTrue(info.online);
		assertEquals(100, info.maxListeners);
		assertEquals("Night, Song", info.getDescription());
		assertEquals(List.of(MetadataFetchTask.ERROR_NOT_STATUS_PAGE, MetadataFetchTask.ERROR_UNREADABLE, MetadataFetchTask.ERROR_BAD_URL),
			heard.subList(1, heard.size()));
	}
}
