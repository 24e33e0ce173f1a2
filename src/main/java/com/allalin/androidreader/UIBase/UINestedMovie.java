package com.allalin.androidreader.UIBase;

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
	// Behaviour comes with the page-elements issue.

	/** tag of the TextureView that shows the nested movie */
	public static final String nestedmovietag = "nestedmovie";
	/** never null: an empty Movie when nothing plays */
	public static Movie currentMovie = new Movie();
	public static RelativeLayout videocontrols;
	/** hides the control bar; set whenever videocontrols is */
	public static CountDownTimer timer;
	public static TextureView mTvMovie;
	public static int MOVIE_CONTROLS_HEIGHT = 0;

	public TextureView createdScaleableMovie(TwixlReaderAndroidActivity act, Movie movie, MovieLayoutType type, int x, int y) {
		TMLog.ed(getClass(), "createdScaleableMovie");
		TextureView tv = new TextureView(act);
		tv.setTag(nestedmovietag);
		return tv;
	}

	public RelativeLayout initMovieControls(TwixlReaderAndroidActivity act, Movie movie, Scrollable scrollable) {
		TMLog.ed(getClass(), "initMovieControls");
		final RelativeLayout controls = new RelativeLayout(act);
		controls.setVisibility(View.GONE);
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
}
