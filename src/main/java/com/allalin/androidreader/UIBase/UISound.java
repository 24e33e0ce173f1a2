package com.allalin.androidreader.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Sound;

import java.io.IOException;

/**
 * Plays a page sound, one at a time, on a shared MediaPlayer.
 */
public class UISound {

	/** the player of page sounds; null until the first sound plays */
	public static MediaPlayer audiostream;
	/** the sound playing, or null */
	public static Sound mSound;

	/**
	 * Plays the sound after delay seconds in place of the one playing; the background music
	 * pauses while it plays.
	 */
	public static void createAudio(TwixlReaderAndroidActivity act, Sound sound, final int delay) {
		TMLog.ed(UISound.class, "createAudio");
		if (audiostream != null) {
			// One sound plays at a time. A replaced sound's pending start sees audiostream change
			// and stays silent.
			audiostream.release();
		}
		final MediaPlayer player = new MediaPlayer();
		audiostream = player;
		mSound = sound;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The delay counts from preparation, not from this call. For example, delay 3
				// starts the sound 3000 ms after it is prepared.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// a sound stopped or replaced during its delay stays silent
						if (audiostream == player) {
							UIBackgroundMusic.otherAudioStarted();
							player.start();
						}
					}
				}, delay * 1000L);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// This lets the background music resume.
				UIBackgroundMusic.otherAudioStopped();
			}
		});
		try {
			setDataSource(player, sound.getUrl());
			player.prepareAsync();
		} catch (Exception e) {
			TMLog.e(UISound.class, "Could not play " + sound.getUrl(), e);
		}
	}

	/**
	 * Points a player at a publication's media file: a web address, the app's assets in a magazine
	 * app, else the file FileLocator finds.
	 */
	static void setDataSource(MediaPlayer player, String url) throws IOException {
		// Only http and https count as web addresses; anything else is a file name.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			player.setDataSource(url);
		} else if (ReaderApplication.appType == Publication.Type.magazine) {
			// openFd works only on assets stored uncompressed; otherwise it throws, and the caller
			// logs the failure.
			AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + url);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The player no longer needs the descriptor once setDataSource returns.
			afd.close();
		} else {
			player.setDataSource(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, 0, 0, false).getPath());
		}
	}
}
