/*
 * Playback service that plays one Playlist through a single MediaPlayer, driven by start intents
 * for play, pause, stop, next and previous. Each track change releases the old player, builds a
 * new one and prepares it asynchronously. onPrepared starts the new player, and onCompletion moves
 * on according to the playlist's repeat and shuffle modes. Every state change is copied into the
 * playlist and sent as a local broadcast, along with broadcasts for track, title, position and
 * errors. A static instance lets playlist loaders swap in a fresh copy of the list being played.
 */
package com.bramedex.lampong;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioService
	extends Service
	implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION = "com.bramedex.lampong.audio.action.";
	private static final String BROADCAST = "com.bramedex.lampong.broadcast.";
	private static final String EXTRA = "com.bramedex.lampong.extra.";

	/**
	 * Set in onCreate; onDestroy clears it only while it still points at this service.
	 */
	private static AudioService instance;

	int trackIndex;
	MediaPlayer mediaPlayer;
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;

	static void onPlaylistLoaded(Playlist loaded) {
		takePlaylist(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		takePlaylist(expanded);
	}

	/**
	 * Replaces the playlist only when a service exists, it has a playlist, and the new one has the
	 * same id and equal items. The playing track stays current: if currentItem is found at index 3
	 * of the new list, index 3 becomes its current index. Otherwise nothing changes.
	 */
	private static void takePlaylist(Playlist newPlaylist) {
		AudioService service = instance;
		if (service != null && service.playlist != null && service.playlist.matches(newPlaylist)) {
			int index = newPlaylist.items.indexOf(service.currentItem);
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
			service.playlist = newPlaylist;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// The constant is on the left, so a null intent or action matches no branch and just
		// returns.
		if (getPlayAction().equals(action)) {
			// A missing or negative TRACK_INDEX falls back to trackIndex.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			if (index < 0) {
				index = trackIndex;
			}
			// Resumes the existing player only when paused on a track with the same url. Otherwise
			// the chosen track restarts from the beginning with a new player.
			if (state == PlaybackState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			else {
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				mediaPlayer.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				changeTrack();
			}
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				changeTrack();
			}
		}
		// START_NOT_STICKY: if the system kills the service it is not recreated until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	// A stopped player only moves the list's current track; the broadcast lets the list show it.
	private void changeTrack() {
		if (state == PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		else {
			playCurrent();
		}
	}

	private void playCurrent() {
		// The old player is released first, so two players never play at once and its callbacks no
		// longer fire.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// An out-of-range current index stops playback instead of preparing anything.
		if (currentItem == null) {
			stop();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset urls are relative to the playlist's folder inside the app's assets, and
				// the descriptor's offset and length select the track's bytes.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url)) {
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else {
				mediaPlayer.setDataSource(currentItem.url);
			}
			// Preparation ends later in onPrepared or onError. Until then state stays Preparing,
			// so getDuration and getPosition return -1 and seekTo does nothing.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// With ONE_TRACK repeat, advance returns true without moving, so the same track is
		// prepared again.
		if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		stop();
		// Stops first, then reports the title of the track that failed; currentItem is not cleared
		// by stop.
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
			getString(R.string.error_playing_track, currentItem.title)));
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps its own copy of the state, which PlaylistStore.write saves with
			// it.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * True from the start of preparation until release, including Preparing and Paused.
	 */
	public boolean hasTrack() {
		return mediaPlayer != null;
	}

	public String getTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	private boolean isPrepared() {
		// Only Playing and Paused mean the player finished preparing; querying duration or
		// position earlier is not valid for MediaPlayer.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			mediaPlayer.seekTo(position);
			// Receivers get the requested position, not one read back from the player.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isStream();
	}
}
