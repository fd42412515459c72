package com.IxdaZo.gooddev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player. SKELETON: bodies to be written.
 */
public class AudioService extends Service {
	public enum State { Stopped, Preparing, Playing, Paused }

	public int skipCount;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	public String getPlayAction() { return "com.demoapps.gooddev.audio.action.PLAY"; }
	public String getPauseAction() { return "com.demoapps.gooddev.audio.action.PAUSE"; }
	public String getStopAction() { return "com.demoapps.gooddev.audio.action.STOP"; }
	public String getNextAction() { return "com.demoapps.gooddev.audio.action.NEXT"; }
	public String getPreviousAction() { return "com.demoapps.gooddev.audio.action.PREVIOUS"; }

	public void setPlaylistLocked(boolean locked) {}
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) {}
	public State getState() { return State.Stopped; }
	public boolean isStopped() { return true; }
	public boolean isPaused() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isStreaming() { return false; }
	public boolean hasTrack() { return false; }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return null; }
	public int getCurrentPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int millis) {}
	public void setRepeatMode(Playlist.RepeatMode mode) {}
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.Mode getPlaylistMode() { return Playlist.Mode.SEQUENTIAL; }

	static void onPlaylistLoaded(Playlist playlist) {}
	static void onPlaylistExpanded(Playlist playlist) {}
}
