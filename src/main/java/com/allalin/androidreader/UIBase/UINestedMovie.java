package com.allalin.androidreader.UIBase;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;

/**
 * Movie inside a scrollable, drawn on a TextureView that moves from placeholder to placeholder,
 * with its own control bar below it.
 */
public class UINestedMovie extends UIMovie {

	/** tag of the TextureView that shows the nested movie */
	public static final String nestedmovietag = "nestedmovie";
	/** never null: an empty Movie when nothing plays */
	public static Movie currentMovie = new Movie();
	public static RelativeLayout videocontrols;
	/** hides the control bar; set whenever videocontrols is */
	public static CountDownTimer timer;
	public static TextureView mTvMovie;
	/**
	 * This is 0 until the first initMovieControls call.
	 */
	public static int MOVIE_CONTROLS_HEIGHT = 0;
	/** the nested movie's player and the movie it holds */
	static MediaPlayer nestedPlayer;
	private static Movie loadedMovie;

	public TextureView createdScaleableMovie(TwixlReaderAndroidActivity act, Movie movie, MovieLayoutType type, int x, int y) {
		TMLog.ed(getClass(), "createdScaleableMovie");
		final TextureView tv = new TextureView(act);
		tv.setTag(nestedmovietag);
		tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// Without a player the surface waits; play() attaches it later.
				if (nestedPlayer != null) surfaceFor(nestedPlayer).onSurfaceTextureAvailable(surface, width, height);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		mTvMovie = tv;
		return tv;
	}

	/**
	 * The control bar of the movie; the movie starts playing on the texture view unless it already
	 * does.
	 */
	public RelativeLayout initMovieControls(TwixlReaderAndroidActivity act, Movie movie, Scrollable scrollable) {
		TMLog.ed(getClass(), "initMovieControls");
		// The comparison is by identity, so reopening the same movie does not restart it.
		if (loadedMovie != movie) {
			play(movie);
		}
		MOVIE_CONTROLS_HEIGHT = controlsHeight(act);
		final RelativeLayout controls = controls(act, true);
		// The bar starts hidden.
		controls.setVisibility(View.GONE);
		// The timer is only created here. Once started, it hides the bar after 3000 ms.
		timer = new CountDownTimer(3000, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				controls.setVisibility(View.GONE);
			}
		};
		return controls;
	}

	private static void play(final Movie movie) {
		if (nestedPlayer != null) nestedPlayer.release();
		final MediaPlayer player = new MediaPlayer();
		nestedPlayer = player;
		loadedMovie = movie;
		// A texture view that already has a surface will not call its listener again, so the
		// surface is attached now.
		if (mTvMovie != null && mTvMovie.getSurfaceTexture() != null) {
			surfaceFor(player).onSurfaceTextureAvailable(mTvMovie.getSurfaceTexture(), 0, 0);
		}
		player.setLooping(movie.isLoop());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Nested movies start as soon as they are prepared, with no delay.
				start(player);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				UIBackgroundMusic.otherAudioStopped();
				// The movie returns to its first frame but stays in place.
				if (movie.isReturnToPosterFrame()) mp.seekTo(0);
			}
		});
		try {
			UISound.setDataSource(player, movie.getUrl());
			player.prepareAsync();
		} catch (Exception e) {
			TMLog.e(UINestedMovie.class, "Could not play " + movie.getUrl(), e);
		}
	}

	/** Pauses the nested movie; unless pauseOnly, it also forgets it, so a tap starts it anew. */
	static void pauseNested(boolean pauseOnly) {
		if (nestedPlayer != null && nestedPlayer.isPlaying()) {
			nestedPlayer.pause();
		}
		if (!pauseOnly) {
			// With loadedMovie forgotten, the next initMovieControls call plays the movie anew.
			loadedMovie = null;
		}
	}
}
