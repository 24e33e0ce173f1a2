package com.allalin.androidreader.UIBase;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;

/**
 * Plays a page movie: inline on a page, in a scrollable or a multistate, or fullscreen.
 */
public class UIMovie {
	// Behaviour comes with the page-elements issue.

	public enum MovieLayoutType {VANILLA, SCROLLABLE, MULTISTATE}

	public static RelativeLayout globalmoviecontainer;
	/** the movie on screen; its tag is the movie id */
	public static VideoView videoview;
	public static MediaPlayer mMediaPlayer;
	/** never null: an empty Movie when nothing plays */
	public static Movie currentMovie = new Movie();
	public static CountDownTimer timer;
	public static MediaController ctlr;

	/**
	 * pauseOnly: true pauses (another sound took over), false stops hard, nested movies too.
	 */
	public static void pauseMovie(boolean pauseOnly) {
		TMLog.ed(UIMovie.class, "pauseMovie");
	}

	public static void movieCleanup() {
		TMLog.ed(UIMovie.class, "movieCleanup");
	}

	public RelativeLayout createMovie(TwixlReaderAndroidActivity act, Movie movie, MovieLayoutType type, int x, int y, RelativeLayout container, int delay, int identifier) {
		TMLog.ed(getClass(), "createMovie");
		return new RelativeLayout(act);
	}

	public void createFullscreenMovie(TwixlReaderAndroidActivity act, Movie movie) {
		TMLog.ed(getClass(), "createFullscreenMovie");
	}

	public void handleMultistateMovies(TwixlReaderAndroidActivity act, int multistateId) {
		TMLog.ed(getClass(), "handleMultistateMovies");
	}
}
