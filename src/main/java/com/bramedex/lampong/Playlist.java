/*
 * Ordered list of AudioItems with a current index, plus shuffle and repeat modes that decide how
 * that index moves. advance and previous walk either items or a shuffled copy of it, while
 * currentIndex always indexes items. PlaylistBuilder assembles a playlist from parallel arrays.
 * PlaylistStore writes a playlist as one JSON object and reads the text back, after which the
 * Playlist(PlaylistStore, Context) constructor rebuilds the fields. The settings fields hold the
 * configured choice, while shuffleMode and repeatMode are the ones in effect.
 */
package com.bramedex.lampong;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Playlist {
	public String id;
	public String name;
	public String category;
	public String details;
	public String origin;
	public String folder;
	public String className;
	public int flags;
	public PlaylistSource source;
	/**
	 * PlaylistBuilder.build copies a non-null shuffleSetting into shuffleMode, and likewise
	 * repeatSetting into repeatMode.
	 */
	public ShuffleMode shuffleSetting;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatSetting;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<String> trackDescriptions = new ArrayList<>();
	public List<String> trackTypes = new ArrayList<>();
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Play order for SHUFFLE mode; playOrder rebuilds it when it is null or its size differs from
	 * items.
	 */
	public List<AudioItem> shuffledItems;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	Playlist() {
	}

	/**
	 * Rebuilds a playlist from the JSON that store.load parsed, so load must have finished first.
	 * A missing required key or a value of the wrong type becomes an IOException. Keys holding
	 * null give null fields, and an enum name not in its type makes valueOf throw an
	 * IllegalArgumentException that is not wrapped.
	 */
	public Playlist(PlaylistStore store, Context context) throws IOException {
		try {
			JSONObject o = store.json;
			id = string(o, "id");
			name = string(o, "name");
			category = string(o, "category");
			details = string(o, "details");
			origin = string(o, "origin");
			folder = string(o, "folder");
			className = string(o, "className");
			flags = o.getInt("flags");
			source = value(PlaylistSource.class, o, "source");
			shuffleSetting = value(ShuffleMode.class, o, "shuffleSetting");
			shuffleMode = value(ShuffleMode.class, o, "shuffleMode");
			repeatSetting = value(RepeatMode.class, o, "repeatSetting");
			repeatMode = value(RepeatMode.class, o, "repeatMode");
			playerState = value(AudioService.PlaybackState.class, o, "playerState");
			trackDescriptions = strings(o.getJSONArray("trackDescriptions"));
			trackTypes = strings(o.getJSONArray("trackTypes"));
			items = readItems(o.getJSONArray("items"));
			// shuffledItems is optional, because write stores it only when it is not null.
			shuffledItems = o.has("shuffledItems") ? readItems(o.getJSONArray("shuffledItems")) : null;
			currentIndex = o.getInt("currentIndex");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * No range check: an out-of-range index makes getCurrentItem return null and makes step start
	 * from the beginning of the play order.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * Playable means an item exists at index and its url is non-null and non-empty.
	 */
	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public void shuffle() {
		// Shuffles a copy, then swaps the current track to the front so the shuffled order starts
		// with it. Example: current index 2 in [A,B,C,D] shuffled to [D,C,A,B] gives [C,D,A,B].
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems);
		if (isValidIndex(currentIndex)) {
			Collections.swap(shuffledItems, 0, shuffledItems.indexOf(items.get(currentIndex)));
		}
	}

	private List<AudioItem> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return items;
		}
		// A size mismatch means items changed since the last shuffle, so a fresh order is made.
		if (shuffledItems == null || shuffledItems.size() != items.size()) {
			shuffle();
		}
		return shuffledItems;
	}

	public boolean advance(AdvanceReason reason) {
		// Only a natural track end repeats one track; a MANUAL skip moves on even in ONE_TRACK
		// mode.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		List<AudioItem> order = playOrder();
		// Finds the current track's place in the play order. With no valid current index, position
		// is -1, so a step of 1 lands on the first entry of the order.
		int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
		int next = position + delta;
		// Past either end, ALL_TRACKS wraps, from before the first entry to the last and from
		// after the last to the first; other modes return false and leave currentIndex unchanged.
		// Example: 4 tracks at position 3 with delta 1 give next 4, which wraps to 0.
		if (next < 0 || next >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = next < 0 ? count - 1 : 0;
		}
		// Maps the chosen play-order entry back to its index in items; with several equal items,
		// the first match is taken.
		currentIndex = items.indexOf(order.get(next));
		return true;
	}

	public boolean matches(Playlist other) {
		// Compares id and the items lists via AudioItem.equals, ignoring the current index, modes
		// and state.
		return other != null && Objects.equals(id, other.id) && Objects.equals(items, other.items);
	}

	public static void prepare() {
	}

	public static boolean isSaved(Context context) {
		// Looks in the app's files folder for a name built from the context's class, e.g. a class
		// Foo gives Foo_playlist.json.
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	private static String string(JSONObject o, String key) throws JSONException {
		// A missing key or JSON null gives null instead of throwing.
		return o.isNull(key) ? null : o.getString(key);
	}

	private static <E extends Enum<E>> E value(Class<E> type, JSONObject o, String key) throws JSONException {
		// A missing key or JSON null gives null; any other text must be an exact constant name of
		// type.
		return o.isNull(key) ? null : Enum.valueOf(type, o.getString(key));
	}

	private static String name(Enum<?> value) {
		return value != null ? value.name() : null;
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}

	private static List<AudioItem> readItems(JSONArray array) throws JSONException {
		List<AudioItem> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
				value(AudioItem.Source.class, o, "source"));
			item.artist = string(o, "artist");
			item.album = string(o, "album");
			item.year = string(o, "year");
			result.add(item);
		}
		return result;
	}

	private static JSONArray writeItems(List<AudioItem> items) throws JSONException {
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			// Android's JSONObject.put with a null value drops the key, so null fields are left
			// out and read back as null through isNull.
			array.put(new JSONObject().put("url", item.url).put("title", item.title)
				.put("description", item.description).put("artist", item.artist).put("album", item.album)
				.put("year", item.year).put("source", name(item.source)));
		}
		return array;
	}

	/**
	 * Collects tracks from parallel arrays and copies them into a new Playlist in build. cancel,
	 * which may come from another thread, stops addTracks between entries.
	 */
	public static class PlaylistBuilder {
		public enum LoadSource { BUNDLE, PENDING, RUNNING }

		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleSetting;
		public RepeatMode repeatSetting;
		public String className;
		public LoadSource loadSource;
		/**
		 * Set to RUNNING once tracks are added and to null by build.
		 */
		public volatile LoadSource state = LoadSource.PENDING;
		public String category;
		public String details;
		public String origin;
		public int flags;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private final List<String> descriptions = new ArrayList<>();
		private final List<String> types = new ArrayList<>();
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			// The id is always the context's class name; an activity's title becomes the name, and
			// any other context reuses the class name.
			this(context.getClass().getSimpleName(), context instanceof Activity
				? String.valueOf(((Activity)context).getTitle()) : context.getClass().getSimpleName());
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Replaces rather than appends: all three lists are cleared before the new tracks are
		 * added.
		 */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			this.descriptions.clear();
			this.types.clear();
			return addTracks(files, titles, descriptions, types);
		}

		/**
		 * The arrays are parallel, so index i of each describes one track and files sets the
		 * count. A shorter companion array throws ArrayIndexOutOfBoundsException, and a type that
		 * is not a Source name throws IllegalArgumentException.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = LoadSource.RUNNING;
			// The cancel flag is read before each track, so a cancel stops the loop and keeps the
			// tracks added so far.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
				this.descriptions.add(descriptions[i]);
				this.types.add(types[i]);
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.category = category;
			playlist.details = details;
			playlist.origin = origin;
			playlist.folder = folder;
			playlist.className = className;
			playlist.flags = flags;
			playlist.source = source;
			playlist.shuffleSetting = shuffleSetting;
			playlist.repeatSetting = repeatSetting;
			// A null setting keeps the playlist's defaults, SEQUENTIAL and OFF.
			if (shuffleSetting != null) {
				playlist.shuffleMode = shuffleSetting;
			}
			if (repeatSetting != null) {
				playlist.repeatMode = repeatSetting;
			}
			// Copies the lists so later builder calls do not change the built playlist; the first
			// track becomes current when there is one.
			playlist.items = new ArrayList<>(items);
			playlist.trackDescriptions = new ArrayList<>(descriptions);
			playlist.trackTypes = new ArrayList<>(types);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			state = null;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Holds either a playlist to write or the JSON just read. state is volatile so a CANCELLED set
	 * from another thread is seen by load's loop.
	 */
	public static class PlaylistStore {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException {
			Playlist p = playlist;
			// write stamps the current time into the JSON, and load reads it back into timestamp.
			timestamp = System.currentTimeMillis();
			try {
				// Each field goes under a key of the same name that the Playlist(PlaylistStore,
				// Context) constructor reads, and enum fields are written as their names.
				JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("name", p.name)
					.put("category", p.category).put("details", p.details).put("origin", p.origin)
					.put("folder", p.folder).put("className", p.className).put("flags", p.flags)
					.put("source", name(p.source)).put("shuffleSetting", name(p.shuffleSetting))
					.put("shuffleMode", name(p.shuffleMode)).put("repeatSetting", name(p.repeatSetting))
					.put("repeatMode", name(p.repeatMode)).put("playerState", name(p.playerState))
					.put("trackDescriptions", new JSONArray(p.trackDescriptions))
					.put("trackTypes", new JSONArray(p.trackTypes)).put("items", writeItems(p.items))
					.put("currentIndex", p.currentIndex);
				if (p.shuffledItems != null) {
					o.put("shuffledItems", writeItems(p.shuffledItems));
				}
				// Raw UTF-8 JSON with no length prefix; load reads its file to the end and parses
				// everything as one object.
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel state is checked after each read; a chunk read just as a cancel
				// arrives is dropped.
				while ((count = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			}
			// A cancel returns without parsing, leaving json unset and state CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				// Parses the whole text; a missing timestamp key also counts as a failed load.
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			} catch (JSONException e) {
				// FAILED is set before the exception is thrown, so anyone reading state sees it.
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
