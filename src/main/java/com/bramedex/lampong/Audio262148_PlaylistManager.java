/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keyed by the intent's action. It reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, and static helpers read it back
 * from any context. A static current playlist carries state between requests: LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach a request already running on the worker.
 */
package com.bramedex.lampong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.bramedex.lampong.Playlist.PlaylistBuilder;
import com.bramedex.lampong.Playlist.PlaylistBuilder.LoadSource;
import com.bramedex.lampong.Playlist.PlaylistStore;
import com.bramedex.lampong.Playlist.PlaylistStore.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262148_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static, so the last loaded or expanded playlist outlives the service instance and is
	 * what EXPAND and SAVE act on.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns a Playlist only when the store loads, is not cancelled, and is fresh enough. It then
	 * marks FRESH and notifies AudioService. Otherwise it returns null with status STALE,
	 * ERROR_LOADING or NOT_FOUND. If the load is cancelled, status stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new PlaylistStore();
		if(playlistStore != null) {
			try {
				// The time is taken before loading, so load time does not count towards the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && playlistStore.state != LoadState.FAILED) {
					long diff = now - playlistStore.timestamp;
					// A non-positive max age turns off the check. Otherwise a timestamp in the
					// future (negative diff) or one older than the limit counts as stale; e.g. a
					// two-day-old store with a one-day limit returns null.
					if(maxAgeMillis > 0) {
						if(diff < 0 || diff > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = new Playlist(playlistStore, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if(playlistStore.state == LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN until a status has been written. The stored string must be a PlaylistStatus
	 * constant name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		if ((preferences = ctxw.getSharedPreferences("com.bramedex.lampong.Audio262148.PlaylistManager", Context.MODE_PRIVATE)) != null)
			if (preferences.contains("STATUS")) 
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.bramedex.lampong.Audio262148.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	public Audio262148_PlaylistManager() {
		super("Audio262148_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.bramedex.lampong.Audio262148.PlaylistManager.action.LOAD", null,
				ctx, Audio262148_PlaylistManager.class);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist; a LOAD intent without this extra gets one
		// day instead, from the default in onHandleIntent.
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	/**
	 * A null playlist or an empty filename fails at once with ERROR_SAVING. Otherwise the store is
	 * written to app-private storage and status ends as SAVED or ERROR_SAVING, with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if(playlistStore == null)
			return;
		try {
			playlistStore.state = LoadState.RUNNING;
			DataOutputStream dos = null;
			try {
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
						Context.MODE_PRIVATE)));
				playlistStore.write(dos);
				playlistStore.state = LoadState.DONE;
			}catch(IOException e) {
				playlistStore.state = LoadState.FAILED;
				throw e;
			}finally {
				// Buffered data is flushed before close; an IOException from either also reaches
				// the outer catch.
				if(dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so static readers such as readStatus see the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		if ((preferences = getSharedPreferences("com.bramedex.lampong.Audio262148.PlaylistManager", Context.MODE_PRIVATE)) != null 
				&& ((editor = preferences.edit()) != null))
			editor.putString("STATUS", status.name()).commit();
	}
	
	/**
	 * The broadcast carries the status field as it stands, so callers set the failing status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read only the persisted status, so they reflect the last
	 * setStatus call, even from a finished service.
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((status = readStatus(ctxw)) != null)
			if (status == PlaylistStatus.EXPANDING) 
				result = true;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((status = readStatus(ctxw)) != null)
			if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
				result = true;
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((status = readStatus(ctxw)) != null)
			if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
				result = true;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * onDestroy marks an unfinished load cancelled unless a save is running, and cancels an
	 * expander that is still pending or running.
	 */
	@Override
	public void onDestroy() {
		// A playlist being saved is left to complete.
		if (status != PlaylistStatus.SAVING)
			if (playlistStore != null 
					&& (playlistStore.state == LoadState.PENDING || playlistStore.state == LoadState.RUNNING))
				playlistStore.state = LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.state == LoadSource.PENDING 
				|| playlistExpander.state == LoadSource.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.bramedex.lampong.Audio262148.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to one day of maximum age.
			final long maxAgeMillisec = intent.getLongExtra("com.bramedex.lampong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loaded = loadPlaylist(filename, maxAgeMillisec);
			// Cancellation is checked after the load returns, because CANCEL may arrive on the
			// main thread while loading.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(loaded != null) {
				if (loaded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the loaded playlist for later requests; only its ID is broadcast
					currentPlaylist = loaded;
					broadcast.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.bramedex.lampong.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}else {
				// The status extra tells receivers why nothing loaded, e.g. STALE or NOT_FOUND as
				// set in loadPlaylist.
				Intent broadcast = new Intent();
				broadcast.setAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.bramedex.lampong.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}else if ("com.bramedex.lampong.Audio262148.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static current playlist; without one it fails with
			// ERROR_EXPANDING and no ID.
			final Playlist inputPlaylist = currentPlaylist;
			Playlist outputPlaylist = null;
			if (inputPlaylist != null) {
				final String currentPlaylistId = inputPlaylist.id;
				// Each missing resource-id extra defaults to 0 and is then passed to
				// getStringArray.
				final int filesResId = intent.getIntExtra("com.bramedex.lampong.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.bramedex.lampong.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.bramedex.lampong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.bramedex.lampong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME");
				// Saving after expanding is requested only when the filename is not the empty
				// string.
				final boolean saveAfterExpand = !"".equals(filename) ? 
						intent.getBooleanExtra("com.bramedex.lampong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				} else if (inputPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
						if (playlistExpander != null) {
							final String[] files = r.getStringArray(filesResId),
									titles = r.getStringArray(titlesResId),
									descriptions = r.getStringArray(descriptionsResId),
									types = r.getStringArray(trackTypesResId);
							// The new builder keeps the input playlist's ID and name and copies
							// its category, details, origin, flags and folder, so only the track
							// list changes.
							playlistExpander.category = inputPlaylist.category;
							playlistExpander.details = inputPlaylist.details;
							playlistExpander.origin = inputPlaylist.origin;
							playlistExpander.flags = inputPlaylist.flags;
							playlistExpander.folder = inputPlaylist.folder;
							
							outputPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancel that arrives during addTracks or build is reported ahead of any result.
				if(playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (outputPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(outputPlaylist);
					if (outputPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = outputPlaylist;
						broadcast.putExtra("com.bramedex.lampong.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// savePlaylist replaces the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpand)
						savePlaylist(outputPlaylist, filename);
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}else if ("com.bramedex.lampong.Audio262148.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current; if none was loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME"));
		}else if ("com.bramedex.lampong.Audio262148.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, before queuing, so CANCEL can
	 * flag and stop work in progress. The intent is still forwarded, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.bramedex.lampong.Audio262148.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Forward intent to regular service logic
		return super.onStartCommand(intent, flags, startId);
	}
}
