package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;

/**
 * Plays a page movie: inline on a page, in a scrollable or a multistate, or fullscreen. One movie
 * is on screen at a time; its player is let go when its view leaves the screen.
 */
public class UIMovie {

	public enum MovieLayoutType {VANILLA, SCROLLABLE, MULTISTATE}

	/**
	 * This is the layout of the movie on screen. It is set to null once that layout is detached
	 * while it is still current.
	 */
	public static RelativeLayout globalmoviecontainer;
	/** the movie on screen; its tag is the movie id */
	public static TextureView videoview;
	/**
	 * Each show() puts a new player here. Listeners compare their own player against it to tell
	 * whether their movie is still the one on screen.
	 */
	public static MediaPlayer mMediaPlayer;
	/** never null: an empty Movie when nothing plays */
	public static Movie currentMovie = new Movie();
	/** starts the movie on screen after its delay */
	public static CountDownTimer timer;
	/** the control bar of the movie on screen, if it shows controls */
	public static RelativeLayout ctlr;
	/** the multistate whose state shows the movie on screen, 0 if none */
	private static int currentIdentifier;
	/**
	 * True only for a movie shown by createFullscreenMovie. movieCleanup removes only that kind.
	 */
	private static boolean fullscreen;

	/**
	 * pauseOnly: true pauses (another sound took over), false stops hard, nested movies too.
	 */
	public static void pauseMovie(boolean pauseOnly) {
		TMLog.ed(UIMovie.class, "pauseMovie");
		// Only a playing player is paused; one that is still preparing or has stopped is left as
		// it is.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// The nested movie is paused as well, whatever state the main movie is in.
		UINestedMovie.pauseNested(pauseOnly);
	}

	/**
	 * Takes a fullscreen movie off the screen; an inline movie stays, paused, so it can be resumed.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie.class, "movieCleanup");
		// Removing the layout fires its detach listener, which releases the player.
		if (fullscreen && globalmoviecontainer != null && globalmoviecontainer.getParent() != null) {
			((ViewGroup) globalmoviecontainer.getParent()).removeView(globalmoviecontainer);
		}
	}

	/**
	 * x and y: the origin the movie's coordinates are relative to (a multistate's), -1 for the
	 * page's; delay in seconds.
	 */
	public RelativeLayout createMovie(TwixlReaderAndroidActivity act, Movie movie, MovieLayoutType type, int x, int y, RelativeLayout container, int delay, int identifier) {
		TMLog.ed(getClass(), "createMovie");
		// Long articles leave out the vertical reader offset, as the other page elements do.
		double top = ReaderApplication.currentArticleType.equals("long") ? 0 : ReaderApplication.offsetY;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(movie.getScaledW(), movie.getScaledH());
		// A negative x or y counts as 0. For example, with offsetX 10, x -1, movie x 100 and scale
		// 1.5, the left margin is 10 + 0 + 150 = 160.
		lp.setMargins((int) Math.round(ReaderApplication.offsetX + Math.max(x, 0) + movie.getX() * ReaderApplication.scale),
				(int) Math.round(top + Math.max(y, 0) + movie.getY() * ReaderApplication.scale), 0, 0);
		return show(act, movie, container, lp, delay, identifier, false);
	}

	public void createFullscreenMovie(TwixlReaderAndroidActivity act, Movie movie) {
		TMLog.ed(getClass(), "createFullscreenMovie");
		RelativeLayout container = act.getInteractiveContainer();
		if (container == null) return;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
		if (ReaderApplication.currentArticleType.equals("long")) {
			// In a long article the page scrolls, so the top margin is the current scroll, which
			// puts the movie over the visible part.
			lp.topMargin = act.getScrollView(ReaderApplication.currentArticle).getScrollY();
		}
		show(act, movie, container, lp, 0, 0, true);
	}

	/** A state of the multistate left the screen: so does the movie it showed. */
	public void handleMultistateMovies(TwixlReaderAndroidActivity act, int multistateId) {
		TMLog.ed(getClass(), "handleMultistateMovies");
		// Movies outside a multistate have identifier 0, and so does a fullscreen movie.
		if (currentIdentifier == multistateId && globalmoviecontainer != null && globalmoviecontainer.getParent() != null) {
			((ViewGroup) globalmoviecontainer.getParent()).removeView(globalmoviecontainer);
		}
	}

	private RelativeLayout show(TwixlReaderAndroidActivity act, final Movie movie, RelativeLayout container, RelativeLayout.LayoutParams lp,
			final int delay, int identifier, final boolean full) {
		// Only one movie is on screen at a time. Removing the old layout releases its player
		// through its detach listener.
		if (globalmoviecontainer != null && globalmoviecontainer.getParent() != null) {
			((ViewGroup) globalmoviecontainer.getParent()).removeView(globalmoviecontainer);
		}
		// A pending delayed start of the previous movie must not fire.
		if (timer != null) timer.cancel();
		currentMovie = movie;
		currentIdentifier = identifier;
		fullscreen = full;
		ctlr = null;
		// Each movie gets its own player; the callbacks below hold on to this one.
		final MediaPlayer player = new MediaPlayer();
		mMediaPlayer = player;

		final RelativeLayout layout = new RelativeLayout(act);
		layout.setBackgroundColor(Color.BLACK);
		// taps on the movie stay with it instead of starting it again
		layout.setClickable(true);
		videoview = new TextureView(act);
		videoview.setTag("" + movie.getId());
		videoview.setSurfaceTextureListener(surfaceFor(player));
		layout.addView(videoview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if (movie.isShowControls()) {
			final RelativeLayout bar = controls(act, false);
			RelativeLayout.LayoutParams barlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controlsHeight(act));
			barlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(bar, barlp);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			ctlr = bar;
		}
		ImageView close = new ImageView(act);
		close.setImageResource(R.drawable.webpopupclose);
		// The close tag carries the movie id; the activity handles the click.
		close.setTag("closeviewvideo" + movie.getId());
		close.setOnClickListener(act);
		int closeSize = act.getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
		layout.addView(close, new RelativeLayout.LayoutParams(closeSize, closeSize));

		layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// A newer movie may already have replaced these statics, so they are cleared only
				// while this player is still current. The player itself is always released.
				if (player == mMediaPlayer) {
					mMediaPlayer = null;
					videoview = null;
					globalmoviecontainer = null;
					ctlr = null;
				}
				player.release();
				// The background music is told the movie's audio ended whenever the view goes,
				// whether or not it started.
				UIBackgroundMusic.otherAudioStopped();
			}
		});
		globalmoviecontainer = layout;
		container.addView(layout, lp);

		player.setLooping(movie.isLoop());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (delay <= 0) {
					start(player);
					return;
				}
				// Interval and duration are equal, so onTick does nothing useful. For example,
				// delay 2 finishes after 2000 ms.
				timer = new CountDownTimer(delay * 1000L, delay * 1000L) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// A movie replaced during its delay never starts.
						if (player == mMediaPlayer) UIMovie.start(player);
					}
				}.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				UIBackgroundMusic.otherAudioStopped();
				// back to the poster frame: the page under the movie shows again
				if ((full || movie.isReturnToPosterFrame()) && layout.getParent() != null) {
					((ViewGroup) layout.getParent()).removeView(layout);
				}
			}
		});
		// If the source fails, the layout stays, black, with its close button.
		try {
			UISound.setDataSource(player, movie.getUrl());
			player.prepareAsync();
		} catch (Exception e) {
			TMLog.e(UIMovie.class, "Could not play " + movie.getUrl(), e);
		}
		return layout;
	}

	static void start(MediaPlayer player) {
		// The background music is told first, so it pauses before the movie's sound begins.
		UIBackgroundMusic.otherAudioStarted();
		player.start();
	}

	/** Shows the player's pictures on the texture view once it has a surface. */
	static TextureView.SurfaceTextureListener surfaceFor(final MediaPlayer player) {
		return new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// The player may already have been released when the surface arrives.
				try {
					player.setSurface(new Surface(surface));
				} catch (IllegalStateException e) {
					TMLog.e(UIMovie.class, "The movie has gone", e);
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		};
	}

	static int controlsHeight(Context c) {
		// This is 40 dp: at density 2 it is 80 px. The play button is twice this wide.
		return (int) (40 * c.getResources().getDisplayMetrics().density);
	}

	/**
	 * A control bar: a play/pause button and the movie's progress, which can be dragged. It works
	 * on the movie on screen, or on the nested movie.
	 */
	static RelativeLayout controls(Context c, final boolean nested) {
		final RelativeLayout bar = new RelativeLayout(c);
		// A black bar at 160 of 255 alpha.
		bar.setBackgroundColor(Color.argb(160, 0, 0, 0));
		final TextView button = new TextView(c);
		// The id is needed for the RIGHT_OF rule on the progress bar.
		button.setId(View.generateViewId());
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setText(R.string.movie_pause);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player is looked up at tap time, because the current player changes with
				// every movie.
				MediaPlayer player = nested ? UINestedMovie.nestedPlayer : mMediaPlayer;
				if (player == null) return;
				if (player.isPlaying()) {
					player.pause();
				} else {
					start(player);
				}
				// The label follows the player's state after the toggle.
				button.setText(player.isPlaying() ? R.string.movie_pause : R.string.movie_play);
			}
		});
		RelativeLayout.LayoutParams buttonlp = new RelativeLayout.LayoutParams(controlsHeight(c) * 2, RelativeLayout.LayoutParams.MATCH_PARENT);
		bar.addView(button, buttonlp);
		final SeekBar progress = new SeekBar(c);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				MediaPlayer player = nested ? UINestedMovie.nestedPlayer : mMediaPlayer;
				// Only user drags seek. The periodic setProgress below would otherwise seek on
				// every update.
				if (fromUser && player != null) player.seekTo(value);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		RelativeLayout.LayoutParams progresslp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		progresslp.addRule(RelativeLayout.RIGHT_OF, button.getId());
		bar.addView(progress, progresslp);
		bar.post(new Runnable() {
			@Override
			public void run() {
				// The loop stops once the bar is off the window; otherwise it reposts itself every
				// 500 ms.
				if (!bar.isAttachedToWindow()) return;
				MediaPlayer player = nested ? UINestedMovie.nestedPlayer : mMediaPlayer;
				try {
					if (player != null && player.isPlaying()) {
						// Max and progress are in milliseconds and are updated only while playing.
						progress.setMax(player.getDuration());
						progress.setProgress(player.getCurrentPosition());
					}
					button.setText(player != null && player.isPlaying() ? R.string.movie_pause : R.string.movie_play);
				} catch (IllegalStateException e) {
					TMLog.e(UIMovie.class, "The movie has gone", e);
				}
				bar.postDelayed(this, 500);
			}
		});
		return bar;
	}
}
