/*
 * Plays one audio stream at a time in a started service driven by three static helpers, each of
 * which sends an action intent: play, pause or stop. Playing the URL that is currently paused
 * resumes the same MediaPlayer. Any other play releases the old player and prepares a new one
 * asynchronously, and onPrepared starts it. Pause only acts on a player that is playing, and stop
 * ends the service, whose onDestroy releases the player.
 */
package com.appsmakerstore.android.poi2.service;

import java.io.IOException;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * Streams the audio URL that the page's androidAudio bridge asks for.
 */
public class MediaStreamingService extends Service implements MediaPlayer.OnPreparedListener {

	private static final String TAG = "MediaStreamingService";
	private static final String ACTION_PLAY = MediaStreamingService.class.getName() + ".PLAY";
	private static final String ACTION_PAUSE = MediaStreamingService.class.getName() + ".PAUSE";
	private static final String ACTION_STOP = MediaStreamingService.class.getName() + ".STOP";
	private static final String EXTRA_URL = "url";

	private MediaPlayer mPlayer;
	private String mUrl;
	/**
	 * Set only by a successful pause and cleared by release, so a resume is possible only after
	 * pausing the current player.
	 */
	private boolean mPaused;

	public static void startServiceAndPlay(Context context, String url) {
		context.startService(command(context, ACTION_PLAY).putExtra(EXTRA_URL, url));
	}

	public static void pausePlaying(Context context) {
		context.startService(command(context, ACTION_PAUSE));
	}

	public static void stopPlaying(Context context) {
		context.startService(command(context, ACTION_STOP));
	}

	private static Intent command(Context context, String action) {
		return new Intent(context, MediaStreamingService.class).setAction(action);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getStringExtra(EXTRA_URL));
		} else if (ACTION_PAUSE.equals(action)) {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				mPaused = true;
			}
		} else if (ACTION_STOP.equals(action)) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void play(String url) {
		// Example: play(A), pause, play(A) resumes the first player. play(B) instead, or play(A)
		// while A is still playing, releases that player and builds a new one.
		if (mPlayer != null && mPaused && url != null && url.equals(mUrl)) {
			mPlayer.start();
			mPaused = false;
			return;
		}
		release();
		mUrl = url;
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		try {
			mPlayer.setDataSource(url);
			// prepareAsync returns at once, so the stream starts only when onPrepared is called.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			// On a URL that cannot be set, the new player is released and mPlayer is null again.
			// mUrl keeps the failed URL, but no resume can follow because mPaused is false.
			Log.e(TAG, "Cannot stream " + url, e);
			release();
		}
	}

	public void onPrepared(MediaPlayer player) {
		player.start();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPaused = false;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
