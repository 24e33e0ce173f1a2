package com.allalin.androidreader.UIBase;

import android.media.MediaPlayer;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Sound;

/**
 * Plays a page sound, one at a time, on a shared MediaPlayer.
 */
public class UISound {
	// Behaviour comes with the page-elements issue.

	/** the player of page sounds; null until the first sound plays */
	public static MediaPlayer audiostream;
	/** the sound playing, or null */
	public static Sound mSound;

	public static void createAudio(TwixlReaderAndroidActivity act, Sound sound, int delay) {
		TMLog.ed(UISound.class, "createAudio");
	}
}
