/*
 * Shows a bundled audio playlist in a RecyclerView with a transport bar (play, pause, previous,
 * next, seek, shuffle, repeat) and drives playback through a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop unbinds
 * and unregisters them, so service fields are only reliable between those calls. The playlist is
 * either built at once from resource arrays or loaded and expanded from a JSON file by the
 * playlist-manager service, whose broadcasts replace the playlist field and hand it to the audio
 * service. Shuffle and repeat modes persist in shared preferences and are mirrored onto both the
 * local and service playlists. Track context menus set ringtones through a chain of permission
 * prompts, share text, manage cached downloads, and open a track-info dialog filled by background
 * metadata tasks.
 */
package com.bramedex.lampong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bramedex.lampong.TrackInfoTask.TrackInfo;
import com.bramedex.lampong.TrackInfoTask.TrackInfoFromCurrentStreamListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio262148
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemSelectListener,
		PlaylistAdapter.ItemContextListener
{
	/**
	 * Request codes 1 to 3 go to requestPermissions and wait in permissionRequestCode until the
	 * grant arrives; their values equal the context-menu group ids 1 to 3 used for the same three
	 * sound types.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * ringtone flow when the user returns.
	 */
	private static final int REQUEST_PERMISSION_SETTINGS = 50;
	/**
	 * Keys in the activity's own getPreferences file, written by saveListPosition; refreshList
	 * reads LIST_INDEX back to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	/**
	 * JSON file name handed to the playlist manager for every load, save and expand request, so
	 * all three operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio262148_playlist.json";
	/**
	 * When the cache service knows this file and is not already using it, cacheConnection starts
	 * AudioCacheLoader to merge its entries and delete it.
	 */
	private static final String CACHE_FILE_NAME = "Audio262148_cache.dat";

	private static boolean adsEnabled = true;
	/**
	 * Static, so it is shared by every instance in the process; isAdsEnabled fills it on the first
	 * call and reuses the result afterwards.
	 */
	private static AndromoActivity.SharedState sharedState = new AndromoActivity.SharedState();

	/**
	 * Period of the seek-bar polling loop: progressRunnable reposts itself every 1000 ms while the
	 * service reports playing.
	 */
	private static final int UPDATE_PERIOD_MILLIS = 1000;

	/**
	 * Context-menu group id for "track info"; it must differ from the group ids 1 to 4 and 11 to
	 * 19 that onContextItemSelected dispatches on.
	 */
	private static final int MENU_ITEM_TRACK_INFO = 6;
	/**
	 * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_METADATA_DIALOG = 3;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Position of this class in R.array.activity_000_classes, found once in onCreate; the share
	 * actions use it to name the activity when no track text is available.
	 */
	int activityIndex = -1;
	private int controlsColor;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private TrackInfoTask trackInfoTask;
	/**
	 * Pending ringtone request kept across the asynchronous permission prompts; -1 in either field
	 * means nothing is pending, and every result path resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1; // from ContextMenu
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start at the same value and are replaced by applyThemeColors during onCreate and
	 * setControlColors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set true when the instance is retained for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean leftActivity;

	/**
	 * serviceBound is set only by the connection callback, so bindRequested guards against a
	 * second bindService in onStart before the first connection arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Next visibility for the elapsed-time label; the blink runnable applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so runnables posted to it run on the UI
	 * thread; used to dismiss dialogs and show toasts from metadata callbacks.
	 */
	private final Handler uiHandler = new Handler();

	private View trackInfoView;
	/**
	 * Contents of the track-info dialog; onPrepareDialog renders them and
	 * onSaveInstanceState/onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; set before GET_METADATA_DIALOG is shown, cleared when
	 * results arrive or the fetch is cancelled, and saved as "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose status page came back as not a status page or unreadable;
	 * isDifferentFromLastBad uses it to skip refetching that URL.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private int displayRotation = -1;
	private Runnable progressRunnable;
	/**
	 * playlistExpandable is true when a saved playlist file exists; refreshEnabled keeps the
	 * refresh item in the options menu; refreshPending records a refresh that began before the
	 * menu item existed, so onCreateOptionsMenu can replay it.
	 */
	private boolean playlistExpandable;
	private boolean refreshEnabled;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Autoplay requests from the launching intent ("AutoPlayTrack"); they run only once both the
	 * playlist and the service exist, in onServiceConnected or refreshList, and are then reset to
	 * -1 and false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;


	/**
	 * Connection to AudioService: on connect it refreshes controls, reconciles the service's
	 * playlist with ours and runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference whose get() can yield null, which is why every use
			// below checks audioService first.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Called before the null check because updateControls itself handles a missing service
			// by showing the idle state.
			updateControls();
			if (audioService != null) {
				// Resumes the blinking time label when the service is paused on our playlist,
				// matching what the Paused broadcast would have done.
				if (isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}

			if (playlist != null && audioService != null) {
				// An empty service gets our playlist at index 0 without autoplay; a matching
				// service list replaces ours so the activity, adapter and service share one
				// Playlist object and its current index; a different, non-empty service list is
				// left alone.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList)) {
					// Use the service's list
					playlist = serviceList;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(serviceList);
					}
				}
				// Pending autoplay waits for the connection because playTrackAt needs the service;
				// an explicit track index wins over the generic request, which plays track 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService field keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService: selects the cache file, schedules a merge of the activity's
	 * own cache file and starts CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			if ("audio_cache.dat".length() > 0) {
				// If the service holds a cache under another file name, it switches with true when
				// the current name is empty, or stores and saves the old cache first and then
				// switches with false; with no cache loaded it switches with false.
				if (audioCacheService.currentCache != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							audioCacheService.setCurrentFile("audio_cache.dat", true);
						}
						else {
							AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.currentCache);
							audioCacheService.saveFile(audioCacheService.currentFile);
							audioCacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				}
				else {
					audioCacheService.setCurrentFile("audio_cache.dat", false);
				}
			}
			// The merge runs in AudioCacheLoader, started through the cache service's context, and
			// is skipped when the file is already current or reported not found.
			if (CACHE_FILE_NAME.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, CACHE_FILE_NAME)
				&& !CACHE_FILE_NAME.equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.bramedex.lampong.extra.FILENAME", CACHE_FILE_NAME);
				intent.putExtra("com.bramedex.lampong.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// The sync task starts only here because it reads audioCacheService; activity is
			// assigned before execute since doInBackground reads it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio262148.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible and does not reschedule
	 * itself. Starting with blinkVisible false, the first run hides the label, the second shows
	 * it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}
			int visibility;
			if (blinkVisible) {
				visibility = View.VISIBLE;
			}
			else {
				visibility = View.INVISIBLE;
			}
			currentTimeView.setVisibility(visibility);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * The Playlist object is handed over through the manager's static current-playlist slot rather
	 * than the intent, so setCurrentPlaylist must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.bramedex.lampong.Audio262148.PlaylistManager.action.SAVE",
			/*uri*/null,
			this,
			Audio262148_PlaylistManager.class
		);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio262148_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Lowercases the activity type, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays: the builder
	 * supplies folder, source, current modes and class name without tracks, the intent carries the
	 * four array resource ids, and the manager saves the result and broadcasts PLAYLIST_EXPANDED.
	 * The refresh spinner stays until that broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.bramedex.lampong.Audio262148.PlaylistManager.action.EXPAND",
			/*uri*/null,
			getApplicationContext(),
			Audio262148_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio262148/playlist_743787_591227_262148";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleSetting = getShuffleMode();
		builder.repeatSetting = getRepeatMode();
		builder.className = getClass().getName();
		Audio262148_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
			"com.bramedex.lampong.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio262148_track_files
		);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262148_track_titles);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262148_track_descriptions);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262148_track_types);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent;
		final int id = view.getId();
		if (id == R.id.play) {
			// Play always pushes our playlist onto the service first, taking it over from any
			// other list, and starts at the local cursor, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				intent = new Intent(
					audioService.getPlayAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				intent.putExtra("com.bramedex.lampong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bramedex.lampong.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio262148_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(
					audioService.getPauseAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
					audioService.getStopAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds our list; otherwise they
			// just move the local cursor and redraw the list, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(
					audioService.getPreviousAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(
					audioService.getNextAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL switches to SHUFFLE; any other mode switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on)
				);
			}
			else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off)
				);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS: {
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off)
				);
				break;
			}
			case OFF: {
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song)
				);
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs)
				);
				break;
			}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Named preference file holding the shuffle and repeat mode names; separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bramedex.lampong.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as default; valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The fallbacks (playlist, then
	 * service, then SEQUENTIAL) apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the local playlist, reshuffling on SHUFFLE, then to the service's
	 * playlist. The local shuffled order is copied to the service when the service list is empty
	 * or the sizes agree, so both show the same order: 10 shuffled local items against 10 service
	 * items are copied, against 12 the service shuffles on its own. The mode is then drawn,
	 * committed synchronously and announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffledCopy = false;
				if (playlist != null && playlist != null) {
					if (playlist.shuffledItems != null
						&& (
							serviceList.items == null
							|| serviceList.items.size() == 0
							|| playlist.shuffledItems.size() == serviceList.items.size()
						)
					) {
						serviceList.shuffledItems = new ArrayList<>(playlist.shuffledItems);
						shuffledCopy = true;
					}
				}
				if (!shuffledCopy) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the local playlist as a field,
	 * then is drawn and committed like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon in the inactive color and SHUFFLE keeps the icon in the
	 * active color; any other value returns early after applying its own inactive filter.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			final int color;
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the repeat icon and differ only by color; ONE_TRACK uses the
	 * repeat-one icon. The shared filter call after the switch sets the final color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView view;
		final int color;
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True whenever the service holds a playlist matching ours, whatever its playback state; most
	 * controls talk to the service only in this case.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause; playing is forced to false unless the service holds our
	 * playlist, so another list's playback never shows a pause button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility( playing ? View.VISIBLE: View.GONE);
		}
	}


	/**
	 * Refreshes the transport bar from the service. Without a service on our list it resets
	 * everything to the idle "no track" state; otherwise it copies duration, position and title,
	 * treating -1 as unknown and showing "0:00", and starts the polling loop when playing.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is only filled when there is no cached title view, no status text or the
			// "no track" placeholder, so a now-playing text from a broadcast is not overwritten.
			if (titleView == null || statusText == null
				|| statusText.equals(getString(R.string.no_track))
			) {
				setTitleText(audioService.getTitle());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, UPDATE_PERIOD_MILLIS);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		// The listener is reinstalled on every refresh; a user drag seeks the service only when it
		// holds our list, but the time label follows the thumb whenever a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// nothing
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Finds the label lazily and caches it; onStop clears some cached views so they are looked up
	 * again.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Removes the pending blink tick and forces the label visible, so stopping never leaves the
	 * time hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared against
	 * the "no track" placeholder elsewhere.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file; callers pass 24 hours (86,400,000 ms)
	 * or 0 as the maximum age, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.bramedex.lampong.Audio262148.PlaylistManager.action.LOAD",
			/*uri*/null,
			this,
			Audio262148_PlaylistManager.class
		);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.bramedex.lampong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Moves the local cursor, then looks the item up in the adapter's playlist, the one on screen;
	 * if it exists and the service is present, our playlist is pushed to the service and a play
	 * intent with the index is started. Nothing happens when the item or the service is missing.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getPlayAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				intent.putExtra("com.bramedex.lampong.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next updateControls overwrite the title
				// with the new track's.
				titleView = null;
				// When not yet bound, binds with the same play intent and lets onServiceConnected
				// refresh the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(
						intent,
						serviceConnection,
						BIND_AUTO_CREATE
					);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * The running flag keeps repeated calls from posting more than one pending tick.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns false for a null URL, so a live item without a URL skips the metadata fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks the cached file on disk through the cache service's path; no service, null or empty
	 * names all give false.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				Playlist current = playlist;
				// Compares our current playlist with the service's field by field; the same
				// instance counts as equal without comparing.
				boolean playlistsEqual = true;
				if (current != serviceList) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equals(serviceList.source, current.source)
							|| !ObjectUtils.equals(serviceList.shuffleSetting, current.shuffleSetting)
							|| !ObjectUtils.equals(serviceList.repeatSetting, current.repeatSetting)
							|| !ObjectUtils.equals(serviceList.folder, current.folder)
							|| !ObjectUtils.equals(serviceList.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equals(serviceList.trackDescriptions, current.trackDescriptions)
							|| !ObjectUtils.equals(serviceList.repeatMode, current.repeatMode)
							|| !ObjectUtils.equals(serviceList.trackTypes, current.trackTypes)
							|| !ObjectUtils.equals(serviceList.items, current.items)
							|| !ObjectUtils.equals(serviceList.shuffledItems, current.shuffledItems)) {
							playlistsEqual = false;
						}
					}
					else {
						playlistsEqual = false;
					}
				}
				if (!playlistsEqual) {
					// When the lists differ and the service's list does not match the new one, the
					// method returns without handing anything over, so the service keeps its own
					// list.
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's current index if that slot still holds the track the
					// service is playing; otherwise searches the new list, first by equals, then
					// by case-insensitive URL. A service track with URL "A.mp3" and a new item 3
					// with "a.mp3" gives index 3.
					int resumeTrackIndex = serviceList.getCurrentIndex();
					if (resumeTrackIndex == -1
						|| !AudioItem.isSameTrack(serviceList.getItem(resumeTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						resumeTrackIndex = -1;
						if (serviceTrack != null) {
							if (newPlaylist.items != null && serviceTrack != null) {
								int itemCount = newPlaylist.items.size();
								for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
									if (serviceTrack.equals(newPlaylist.items.get(itemIndex))) {
										resumeTrackIndex = itemIndex;
										break;
									}
								}
							}
							if (resumeTrackIndex == -1) {
								String trackUrl = serviceTrack.url;
								if (newPlaylist.items != null && trackUrl != null) {
									int itemCount = newPlaylist.items.size();
									for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
										if (trackUrl.equalsIgnoreCase(newPlaylist.items.get(itemIndex).url)) {
											resumeTrackIndex = itemIndex;
											break;
										}
									}
								}
							}
						}
					}
					// A failed search leaves -1, which isValidIndex rejects, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(resumeTrackIndex)) {
						newPlaylist.setCurrentIndex(resumeTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, in which case the new list is handed
			// over without any comparison.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION, as with an empty list),
	 * plus the playlist's player state and current index; commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, firstVisible);
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * From API 23 changing system sounds needs the special write-settings grant; earlier versions
	 * grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; // can write
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; back
	 * or outside-touch goes to the cancel listener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener
	) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Second step of the ringtone chain. Without the storage permission it either shows a
	 * rationale dialog (OK requests the permission, Cancel or back clears the pending request) or
	 * requests it directly, and the result arrives in onRequestPermissionsResult. With the
	 * permission it sets the sound at once and clears the pending request.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio262148.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode
								);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else {
				// Request permission
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					this.permissionRequestCode
				);
			}
		}
		else {
			// Permission granted
			switch (permissionRequestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
					setRingtoneFromTrack(
						permissionTrackIndex,
						RingtoneManager.TYPE_RINGTONE
					);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
					setRingtoneFromTrack(
						permissionTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION
					);
					break;
				}
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
					setRingtoneFromTrack(
						permissionTrackIndex,
						RingtoneManager.TYPE_ALARM
					);
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * First step of the ringtone chain on API 23 and later: after confirmation it opens the system
	 * write-settings screen for this package, and onActivityResult continues with the storage
	 * permission step.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bramedex.lampong"));
						startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
						break;
					}
					default: {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SETTINGS: {
				// Continues to the storage permission step only if the user granted the setting
				// and a request is still pending; otherwise the pending request is dropped.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// An empty grantResults array means the request was interrupted and is treated
				// like a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes this class does not
		// own.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage and a valid track; live streams are refused, and the ringtone
	 * type is refused on devices without a phone radio. Otherwise SetRingtoneService receives the
	 * item, its folder and the type and does the work.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)
							),
							Toast.LENGTH_LONG
						).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bramedex.lampong.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bramedex.lampong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bramedex.lampong.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Builds the share text as the title with whatever of album, artist and year exist in
	 * parentheses: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 * Streams append their URL after a space; an item without a title uses its URL alone. The
	 * result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumAvailable = album != null && album.length() > 0;
				boolean artistAvailable = artist != null && artist.length() > 0;
				boolean yearAvailable = year != null && year.length() > 0;
				if (albumAvailable || artistAvailable || yearAvailable) {
					title += " (";
					if (albumAvailable) {
						title += album;
						if (artistAvailable) {
							title += ", " + artist;
						}
						if (yearAvailable) {
							title += ", " + year;
						}
					}
					else {
						if (artistAvailable) {
							title += artist;
							if (yearAvailable) {
								title += ", " + year;
							}
						}
						else {
							if (yearAvailable) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isStream()) {
					description = (title.length() > 0 ? title + " " : title) + item.url;
				}
				else {
					description = title;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * A device without a TelephonyManager is treated as having a phone; only an explicit
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (
			telephonyManager == null
			||
			telephonyManager.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE
		);
	}

	/**
	 * A themeColor of -1 derives the active color from the toolbar theme, keeping the previous
	 * value if that attribute is unset. The inactive color comes from the theme and the active
	 * color, or equals the active color. Transport buttons and time and title labels get the
	 * active color; shuffle and repeat start inactive until their indicators redraw.
	 */
	private void applyThemeColors(int themeColor) {
		int toolbarTheme;
		if (themeColor == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColors(this, toolbarTheme));
				activeColor = themeColor;
			}
		}
		else {
			activeColor = themeColor;
		}
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, toolbarTheme), activeColor);
		}
		else {
			inactiveColor = activeColor;
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void setControlColors(int backgroundColor, int colorPrimary) {
		// -1 means no background color is supplied, so the controls keep their current background;
		// colorPrimary is passed on and -1 there triggers the theme lookup.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controlLayout = findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(colorPrimary);
	}

	/*
	 * Android GUI
	 */

	private String ringtoneTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio262148_activity_title);
	}

	@Override
	protected final boolean isAdsEnabled() {
		// Computed once per process and cached in the static sharedState.
		if (!sharedState.initialized) {
			sharedState.adsAllowed = !"none".equals("none") || DeviceUtils.getDeviceInfo(this) != null;
			sharedState.initialized = true;
		}
		return sharedState.adsAllowed;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// Attach ads to the content layout
		AdManager.attach(
			this,
			findViewById(R.id.contentAdLayout)
		);
	}

	// PlaylistAdapter.ItemSelectListener
	@Override
	public final void onItemSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getString(R.string.Audio262148_activity_title);
	}

	// PlaylistAdapter.ItemContextListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu
				.add(
					MENU_ITEM_TRACK_INFO,
					position,
					0,
					R.string.audio_context_menu_track_info
				)
			;
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu
				.add(
					1,
					position,
					0,
					R.string.audio_context_menu_ringtone
				)
			;
		}
		if (notificationEnabled) {
			menu
				.add(
					2,
					position,
					0,
					R.string.audio_context_menu_notification_sound
				)
			;
		}
		if (alarmEnabled) {
			menu
				.add(
					3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
				)
			;
		}
		if (shareEnabled) {
			menu
				.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share
				)
			;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; NO_POSITION marks
		// items not built there.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		// Only records the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for GET_METADATA_DIALOG.
		if (item.getGroupId() == MENU_ITEM_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(GET_METADATA_DIALOG);
				}
			}
			return true;
		}
		Intent shareIntent = null;
		switch (item.getGroupId()) {
		// Each sound type runs the same chain: the write-settings grant first if missing, then the
		// storage permission, then the service request.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
				else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				}
				else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
				}
				else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
				}
				return true;
			}
			break;
		// Sends the track description as plain text through the system chooser flow for
		// ACTION_SEND.
		case 4:
			if (shareEnabled) {
				String text = "";
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						text = describeTrack(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
								StringResolver.getActivityName(this, activityIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Play after download: builds a PendingIntent that starts AudioService PLAY for this
		// index, with a nested PendingIntent able to reload the saved playlist, and hands it to
		// the cache service (or to a DOWNLOAD intent when unbound) to fire once the file is ready.
		case 11:
			// Play, downloading if not already downloaded
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					// Prepare Intent to start playing the track when ready.
					int requestCode = IdGenerator.next();
					String trackTitle = audioItem.title;

					// Create playIntent.
					Intent playIntent = new Intent(
						"com.bramedex.lampong.audio.action.PLAY",
						/*uri*/null,
						this,
						AudioService.class
					);

					// Assign track index in playlist to playIntent.
					playIntent.putExtra("com.bramedex.lampong.extra.TRACK_INDEX", position);

					// Assign player type to playIntent.
					playIntent.putExtra("com.bramedex.lampong.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra("com.bramedex.lampong.extra.PLAYLIST_ID", playlist.shuffleSetting);
					}

					// Assign prefix to playIntent for list manager.
					playIntent.putExtra("com.bramedex.lampong.extra.PLAYLIST_MANAGER_PREFIX", Audio262148_PlaylistManager.getActionPrefix());

					// Assign title to playIntent for player UI.
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.bramedex.lampong.extra.TITLE", trackTitle);
					}

					// Assign load Intent to playIntent.
					Intent loadIntent = Audio262148_PlaylistManager.createLoadIntent(
						this,
						PLAYLIST_FILE_NAME
					);
					playIntent.putExtra(
						"com.bramedex.lampong.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
							this,
							IdGenerator.next(),
							loadIntent,
							0
						)
					);

					PendingIntent playPendingIntent = PendingIntent.getService(
						this,
						requestCode,
						playIntent,
						0
					);
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(
								audioItem.url,
								false,
								true,
								playPendingIntent
							);
						}
						else {
							Intent downloadIntent = new Intent(
								"com.bramedex.lampong.AudioCache.action.DOWNLOAD",
								/*uri*/null,
								getApplicationContext(),
								AudioCacheService.class
							);
							downloadIntent.putExtra("com.bramedex.lampong.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.bramedex.lampong.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.bramedex.lampong.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getEventName();
					getString(R.string.Audio262148_activity_title);
					return true;
				}
			}
			break;
		// Download only: uses the bound cache service when available, otherwise a DOWNLOAD intent
		// with autoplay off.
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.url);
					}
					else {
						Intent downloadIntent = new Intent(
							"com.bramedex.lampong.AudioCache.action.DOWNLOAD",
							/*uri*/null,
							getApplicationContext(),
							AudioCacheService.class
						);
						downloadIntent.putExtra("com.bramedex.lampong.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.bramedex.lampong.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		// Cancel is sent to FileDownloader only for items currently QUEUED or DOWNLOADING in the
		// loaded cache.
		case 13:
			// Cancel Download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String url = audioItem.url;
					if (audioCacheService.currentCache != null && url != null && url.length() > 0) {
						CacheItem.CacheState cacheState = audioCacheService.currentCache.getState(url);
						if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
							Intent cancelIntent = new Intent(
								"com.bramedex.lampong.FileDownloader.action.CANCEL",
								/*uri*/null,
								audioCacheService.getApplicationContext(),
								FileDownloader.class
							);
							cancelIntent.putExtra("com.bramedex.lampong.extra.FROM_URI", url);
							cancelIntent.putExtra("com.bramedex.lampong.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.bramedex.lampong.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
							audioCacheService.startService(cancelIntent);
							return true;
						}
					}
				}
			}
			break;
		case 14:
		case 15: {
			playTrackAt(position);
			getEventName();
			getString(R.string.Audio262148_activity_title);
			return true;
		}
		// Pause and stop act only when the service holds our playlist and the chosen position is
		// playable.
		case 16: {
			// Pause
			if (
				audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& playlist.isPlayable(position)
			) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getPauseAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
				return true;
			}
			break;
		}
		case 17: {
			// Stop
			if (
				audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& playlist.isPlayable(position)
			) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getStopAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
				return true;
			}
			break;
		}
		// Rewind seeks the service to 0 when it plays our list and resets the cached resume
		// position; for other lists only the cached position is reset.
		case 18: {
			// Rewind
			if (audioService != null && playlist != null) {
				boolean notify = false;
				if (
					playlist.matches(audioService.getPlaylist())
					&& playlist.isPlayable(position)
				) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
					}
					notify = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUrl(position), 0);
					notify = true;
				}
				if (notify) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case 19: {
			// Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.url);
					}
					else {
						Intent intent = new Intent(
							"com.bramedex.lampong.AudioCache.action.DELETE",
							/*uri*/null,
							getApplicationContext(),
							AudioCacheService.class
						);
						intent.putExtra("com.bramedex.lampong.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
					return true;
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		// Reached after a case breaks out, so the selection is reported handled even when that
		// case did nothing.
		return true;
	}

	/**
	 * One Toast is reused, so rapid taps replace the message instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Receives AudioService broadcasts and ignores all of them unless the service holds our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.bramedex.lampong.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bramedex.lampong.extra.STATE");
				intent.getIntExtra("com.bramedex.lampong.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

				// Playing refreshes the controls and stops blinking, Paused starts blinking,
				// Stopped resets progress and blanks the title unless it shows the placeholder,
				// and Preparing shows the new title with a zeroed seek bar and the pause button.
				switch (newState) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bramedex.lampong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bramedex.lampong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.bramedex.lampong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bramedex.lampong.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder; a non-empty text arriving while the
				// service is stopped and a real title is shown blanks the title instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (
						audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))
					) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.bramedex.lampong.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.bramedex.lampong.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bramedex.lampong.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * playlist, restore the stored modes, hand it to the service and redraw; NOT_LOADED falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service had no
				// list or was playing the old one, in which case it is switched to the new list.
				boolean autoSkip = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio262148_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved straight back; the expanded branch below
					// skips this because its request asked the manager to save after expanding.
					savePlaylist();
					if (autoSkip) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			}
			else if ("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoSkip = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio262148_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (autoSkip) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.bramedex.lampong.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Only an expanding error needs handling here, since it must hide the refresh
					// spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramedex.lampong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.bramedex.lampong.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with the playlist: saved flags follow whether
	 * the file is on storage, queued downloads resume when online, stale PLAYING or STREAMING
	 * states become STOPPED, and the service's current track gets its live state. It returns
	 * whether anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio262148 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Fields are read once from the activity; later changes on the UI thread do not affect
			// this pass.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean networkConnected = NetworkUtils.isConnected();
				if (audioService != null) {
					boolean currentTrackMatch = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem;
					if (currentTrackMatch) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						// With the service on another list no item can be the current track, so
						// currentItem is only a placeholder.
						currentItem = AudioItem.empty();
					}
					int playlistCount = playlist.size();
					changed = false;
					for (int itemIndex = 0; itemIndex < playlistCount && !isCancelled(); itemIndex++) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String url = item.url;
							boolean sameTrack;
							// URLs are normalized and compared case-insensitively to decide
							// whether an item is the service's current track.
							if (currentItem != null && item.url != null && currentItem.url != null) {
								sameTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							}
							else {
								sameTrack = false;
							}
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A saved item whose file is gone loses its saved flag; a
								// DOWNLOADED item not yet saved gets saved if its file exists,
								// otherwise its state falls back to NONE.
								if (cacheItem.saved) {
									if (!(hasStorage && activity.hasCachedFile(cacheItem.file))) {
										activity.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasStorage && activity.hasCachedFile(cacheItem.file)) {
										activity.audioCacheService.setItemSaved(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if (
									(cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentTrackMatch || !sameTrack)
								) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track becomes STREAMING or PLAYING while playing, PAUSED
							// when paused, and is left as it is in any other state.
							if (currentTrackMatch && sameTrack) {
								CacheItem.CacheState playState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, playState);
								changed = true;
							}
						}
					}
				}
				else {
					// No audio service
					int playlistCount = playlist.size();
					changed = false;
					for (int itemIndex = 0; itemIndex < playlistCount && !isCancelled(); itemIndex++) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (hasStorage && activity.hasCachedFile(cacheItem.file)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasStorage && activity.hasCachedFile(cacheItem.file)) {
										activity.audioCacheService.setItemSaved(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Skipped after cancellation, which onStop requests.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/*
	 * Android activity lifecycle
	 */

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds both services once per start cycle and registers the three receivers with
	 * LocalBroadcastManager, so only broadcasts from inside the app reach them. Receivers are
	 * created only when null, and onStop sets them back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			// bind to audioService
			bindRequested = true;
			Intent intent = new Intent(
				"com.bramedex.lampong.audio.action.START",
				/*uri*/null,
				this,
				AudioService.class
			);
			intent.putExtra("com.bramedex.lampong.extra.PLAYER_TYPE", 0);
			bindService(
				intent,
				serviceConnection,
				BIND_AUTO_CREATE
			);
			bindService(
				new Intent(AudioCacheService.ACTION_START, /*uri*/null, this, AudioCacheService.class),
				cacheConnection,
				BIND_AUTO_CREATE
			);
		}
		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.bramedex.lampong.broadcast.STATE_CHANGED");
			filter.addAction("com.bramedex.lampong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramedex.lampong.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramedex.lampong.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramedex.lampong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.bramedex.lampong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramedex.lampong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramedex.lampong.Audio262148.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the idle state until the service connection refreshes the controls.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For saved playlists only: an EXPANDED status repeats the expansion, and SAVED reloads
		// the file if it is at most 24 hours (86,400,000 ms) old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio262148_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and player state each time the activity leaves the
		// foreground.
		saveListPosition();
		leftActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves unless the manager is already saving or expanding, which would write the same
		// file.
		if (playlistExpandable && !Audio262148_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch so its callback cannot show a dialog on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys written here must match those read in onCreate; the scroll offset of the track-info
	 * dialog is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedState.putBoolean("NeedRefreshAction", refreshEnabled);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		leftActivity = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(R.string.Audio262148_activity_title);
		}

		// The controls layout is inflated into the stub; with NO_ID the inflated root keeps its
		// own id, which setControlColors looks up.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find index of this activity in activities array
		if (activityIndex == -1) {
			// Compares the full class name with the package name, a dot and each entry, so an
			// entry "Audio262148" matches this class.
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int activityCount = activities.length;
			int activityNumber = 0;
			while (activityCount > activityNumber) {
				if (className.equals(prefix + activities[activityNumber])) {
					activityIndex = activityNumber;
					break;
				}
				activityNumber++;
			}
		}

		// True when the track-info dialog was showing or a metadata fetch was in progress; in that
		// case the saved playlist loads with a maximum age of 0 instead of 24 hours.
		boolean trackInfoPending;
		if (savedState != null) {
			trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedState.getString("LastBad7Html");

			pendingItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load an Audio Playlist
		if (!Audio262148_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isSaved(this);
			if (playlistExpandable) {
				refreshEnabled = true;
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio262148/playlist_743787_591227_262148";
				builder.loadSource = Playlist.PlaylistBuilder.LoadSource.BUNDLE;
				Resources resources = getResources();
				builder.setTracks(
					resources.getStringArray(R.array.Audio262148_track_files),
					resources.getStringArray(R.array.Audio262148_track_titles),
					resources.getStringArray(R.array.Audio262148_track_descriptions),
					resources.getStringArray(R.array.Audio262148_track_types)
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleSetting = getShuffleMode();
				builder.repeatSetting = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			if (savedState == null) {
				playlistExpandable = Playlist.isSaved(this);
				refreshEnabled = playlistExpandable;
			}
			if (Audio262148_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshAction();
			}
		}
		// Polling loop started by updateControls: copies the service position into the seek bar
		// and label and reschedules itself every 1000 ms while playing.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar == null) {
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, UPDATE_PERIOD_MILLIS);
				}
			}
		};

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleModeSubMenu;
		MenuItem repeatModeMenu;
		SubMenu repeatModeSubMenu;
		int shuffleModeId;
		MenuItem shuffleModeItem;
		Playlist.ShuffleMode shuffleMode;
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				shuffleMode = getShuffleMode();
				shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				shuffleModeItem = shuffleModeSubMenu.findItem(shuffleModeId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean updateUI = false;
		switch (item.getItemId()) {
		case R.id.share:
			String message = "";
			String title = null;
			// Sharing prefers the service's title unless it is the placeholder, adding the stream
			// URL for streams; otherwise it describes the local current item, and an empty result
			// falls back to the activity name.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isStream()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentTrack.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					StringResolver.getActivityName(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			updateUI = true;
			break;
		case R.id.goto_current_track:
			updateUI = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			updateUI = true;
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio262148_activity_title);
			break;
		// Repeat items act only when a playlist exists; unlike the shuffle items they are then
		// reported handled without calling super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				updateUI = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				updateUI = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				updateUI = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.shuffle_mode_off:
			updateUI = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			updateUI = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			updateUI = true;
			if (audioService != null) {
				intent = new Intent(
					audioService.getStopAction(),
					/*uri*/null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
			break;
		default:
			break;
		}
		// Items not handled above, and the shuffle items, are passed to the base class, whose
		// answer is returned.
		if (updateUI == false) {
			if (!super.onOptionsItemSelected(item)){
				return false;
			}
		}
		return true;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in refreshPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		refreshPending = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * The share item is forced into the action bar; the refresh item exists only when
	 * refreshEnabled and picks up any refresh that started before the menu was built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog runs before every show.
	 * Closing the track-info dialog clears showingTrackInfo, and cancelling the progress dialog
	 * cancels the fetch and removes the dialog so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case GET_METADATA_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(GET_METADATA_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the track-info dialog: the title falls back to a "no title" string, and each optional
	 * field hides its heading, line and text when empty. The saved scroll offset is applied in a
	 * posted runnable, after the layout has measured the text.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		View layout;
		if (dialogId == TRACK_INFO_DIALOG) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			layout = trackInfoView;
			TextView textView;
			View heading;
			View row;
			if (layout != null) {
				textView = layout.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}

				heading = layout.findViewById(R.id.artist_heading);
				row = layout.findViewById(R.id.artist_line);
				textView = layout.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = layout.findViewById(R.id.album_heading);
				row = layout.findViewById(R.id.album_line);
				textView = layout.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = layout.findViewById(R.id.year_heading);
				row = layout.findViewById(R.id.year_line);
				textView = layout.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = layout.findViewById(R.id.shoutcast_heading);
				row = layout.findViewById(R.id.shoutcast_line);
				textView = layout.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = layout.findViewById(R.id.description_heading);
				row = layout.findViewById(R.id.description_line);
				textView = layout.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = layout.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			return;
		}
		// Starts the metadata fetch for pendingItem. Live streams use MetadataFetchTask unless
		// their URL last failed, and a not-a-status-page or unreadable error marks the URL as
		// failed; all live paths end in showTrackInfo. Other items use AssetMetadataTask or
		// FileMetadataTask, whose callback fills the fields and shows the info dialog.
		if (dialogId == GET_METADATA_DIALOG) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isDifferentFromLastBad(audioItem.url)) {
						pendingItem = audioItem;
						MetadataFetchTask.TrackLoadListener callback = new MetadataFetchTask.TrackLoadListener() {
							@Override
							public final void onTrackLoaded(StreamInfo streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public final void onTrackLoadError(String url, int code) {
								switch (code) {
								default:
									break;
								case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
								case MetadataFetchTask.ERROR_UNREADABLE:
									lastBadHtml = url;
									break;
								}
								showTrackInfo(audioItem, StreamInfo.empty());
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						metadataTask = task;
						task.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else {
					pendingItem = audioItem;
					TrackInfoFromCurrentStreamListener callback = new TrackInfoFromCurrentStreamListener() {
						@Override
						public final void onTrackInfo(final TrackInfo trackInfo) {
							removeDialog(GET_METADATA_DIALOG);
							metadataTask = null;
							trackInfoTitle = audioItem.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingItem = null;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
						try {
							String assetPath = audioItem.url;
							// Asset paths are relative to the playlist folder when one is set,
							// giving folder + "/" + url.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GET_METADATA_DIALOG);
										Toast.makeText(Audio262148.this, R.string.unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(callback);
						metadataTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				// With nothing to fetch, the dialog removal is posted so it runs after the current
				// showDialog call has finished.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GET_METADATA_DIALOG);
						}
					});
				}
			}
			return;
		}
	}

	/**
	 * Clears the fetch state and, on the UI thread, fills the dialog fields: real stream info adds
	 * its description under the title after a blank line, plus lines for status, listeners, peaks,
	 * limit and bitrate; otherwise only the item title is used. Artist, album and year are always
	 * blank for live items.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_METADATA_DIALOG);
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (streamInfo.getDescription().length() > 0) {
							trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamInfo.getDescription();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast =
							getString(
								streamInfo.online ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline
							) + lineBreak + getString(
								R.string.metadata_current_listeners,
								Integer.valueOf(streamInfo.currentListeners),
								Integer.valueOf(streamInfo.listenerLimit)
							) + lineBreak + getString(
								R.string.metadata_peak_listeners,
								Integer.valueOf(streamInfo.peakListeners)
							) + lineBreak + getString(
								R.string.metadata_max_listeners,
								Integer.valueOf(streamInfo.maxListeners)
							) + lineBreak + getString(
								R.string.metadata_bitrate,
								Integer.valueOf(streamInfo.bitrate)
							);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(audioItem.url);
				}
			});
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * row. Pending autoplay runs only if the service is stopped, or paused on a different list: a
	 * paused service on our own list is left alone. The requested track index is cleared even when
	 * it was not played.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index;
		if (prefs != null) {
			index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean differentList = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean differentList = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;

		}
	}


}
