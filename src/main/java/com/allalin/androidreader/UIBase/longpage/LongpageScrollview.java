/*
 * Shows one tall page in a vertical scroll view with three stacked layers: a thumbnail, a
 * background container of horizontal strips, and an interactive container on top. render() sets
 * the thumbnail at once and then opens the page file off the UI thread, as a PDF document or as a
 * bitmap region decoder. When that finishes it lays out up to three full strips plus a shorter
 * last strip, each filled by its own worker task. onScrollChanged() then moves whichever strip
 * view has left the viewport to the next strip above or below, so at most three full strips are
 * loaded at a time. cleanup() undoes render() so it can run again.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LongpageScrollview extends ScrollView {

	TwixlReaderAndroidActivity mActivity;

	/**
	 * 1-based number of the strip held by the bottom full-strip view. It starts at 1 and is raised
	 * to 2 or 3 as the first strips are placed.
	 */
	private int highImagePosition = 1;
	/**
	 * Scroll offset of the bottom edge of the top loaded strip. Scrolling below it moves that
	 * strip's view to the bottom; each move shifts this value by SPLIT_HEIGHT.
	 */
	private int highImageY;
	private ImageView thumbImageView;
	private LongpageBackgroundContainer backgroundContainer;
	public LongpageInteractiveContainer interactiveContainer;

	/**
	 * Number of full strips. Downward rotation stops once highImagePosition reaches it, so the
	 * shorter last strip never takes part.
	 */
	private int maxImagePosition;
	private int offsetY;
	private ImageView imageviewlatest;
	private ImageView imageview3;
	private ImageView imageview2;
	private ImageView imageview1;
	/**
	 * Source size: the decoder's pixel size, or the size that the PDF document reports for page 0.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Height in screen pixels of the part below the last full strip.
	 */
	private double latestVerticalHeight;
	/**
	 * The same remainder counted in source-image rows.
	 */
	private double latestVerticalImageHeight;
	/**
	 * Source-image rows that map onto one SPLIT_HEIGHT strip on screen.
	 */
	private int IMAGE_SPLIT_HEIGHT;
	/**
	 * Scroll offset of the top of the top loaded strip. Scrolling above it brings the view from
	 * the bottom up to the strip above.
	 */
	private int lowImageY;
	private boolean pdfBased = false;

	private BitmapRegionDecoder bitmapDecoder;
	private BitmapFactory.Options bitmapOptions;
	private PDFDocument doc;

	/**
	 * Page size scaled to the screen; the strip layout is measured against these values.
	 */
	private int pageWidth;
	private int pageHeight;
	/**
	 * Number of full strips; the remainder strip adds one after it is placed.
	 */
	private int totalItems;
	private int offsetX;
	/**
	 * Each strip is two thirds of the screen height, e.g. a screen height of 1200 gives 800.
	 */
	private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2 / 3d);
	private double opacity = 255.0;
	/**
	 * lowImage and highImage pick which of imageview1..3 (values 1..3) holds the top loaded strip
	 * and which holds the bottom one.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	private int lowImagePosition = 1;
	private AsyncTask<Void, Void, String> asyncBitmapTask;
	/**
	 * Set when render() starts, not when the strips arrive; cleanup() clears it.
	 */
	private boolean isRendered = false;
	private Page longpage;

	public LongpageScrollview(Context context, Page page) {

		super(context);

		longpage = page;
		// The page counts as PDF only when its file URL ends in ".pdf"; any other URL goes through
		// the bitmap decoder.
		if (longpage.getFull().endsWith(".pdf")) {
			pdfBased = true;
		}

		mActivity = (TwixlReaderAndroidActivity) context;

		thumbImageView = new ImageView(context);
		backgroundContainer = new LongpageBackgroundContainer(mActivity);
		interactiveContainer = new LongpageInteractiveContainer(mActivity, page);

		interactiveContainer.setTag("longpage");

		// and add all to main container
		RelativeLayout container = new RelativeLayout(context);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		// offsetY is both the top margin and, doubled, taken off the height, leaving equal bands
		// above and below the scroller.
		offsetX = (int) Math.round(ReaderApplication.offsetX);
		offsetY = (int) Math.round(ReaderApplication.offsetY);

		// create the scrollview sized
		RelativeLayout.LayoutParams scrollPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
				(int) ReaderApplication.height - offsetY * 2);
		scrollPageParams.setMargins(0, offsetY, 0, 0);
		this.setLayoutParams(scrollPageParams);

		// and add the view to the container with full sizes
		RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
				(int) Math.round(longpage.getHeight() * ReaderApplication.scale));
		container.setLayoutParams(fullPageParams);

		// Order of adding is stacking order: strips cover the thumbnail as they arrive, and
		// interactive content stays on top.
		container.addView(thumbImageView, fullPageParams);
		container.addView(backgroundContainer, fullPageParams);
		container.addView(interactiveContainer, fullPageParams);

		addView(container, fullPageParams);

		this.setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1.0));

		// to detect single taps and pass them to the activity
		class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");
				// The tap is turned into a page position by adding the scroll offset and the top
				// band, e.g. y=100 with scrollY 500 and offsetY 40 gives 640.
				mActivity.tapCheck(e.getX(), e.getY() + getScrollY() + ReaderApplication.offsetY);
				return super.onSingleTapConfirmed(e);
			}
		}

		final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
		View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		this.setOnTouchListener(gestureTouchListener);

	}

	public void render() {
		// Repeated calls do nothing until cleanup() clears the flag.
		if (!isRendered) {
			isRendered = true;

			// get the thumbnail
			File thumbFile = FileLocator.getPathForUrl(longpage.getFull().replace("_full.pdf", "_thumb1.jpg"),
					ReaderApplication.readeractivity, 1, 1, 1, false);

			// With no thumbnail file the bottom layer stays empty and only the scroller background
			// shows until strips load.
			if (thumbFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
				thumbImageView.setImageBitmap(myBitmap);
			}

			// Opening the file runs in the background; onPostExecute then builds the strips on the
			// UI thread, and the result string tells it whether a source exists.
			asyncBitmapTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String url = longpage.getFull();

					// get the path of the file
					int pageNumber = Integer.parseInt(longpage.getNumber()) - 1;
					int width = (int) (longpage.getWidth() * ReaderApplication.scale);
					int height = (int) (longpage.getHeight() * ReaderApplication.scale);
					File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageNumber, width, height, false);

					String result = null;

					// create bitmap decoder/PDF document
					try {
						if (pdfBased) {

							if (ReaderApplication.appType == Publication.Type.magazine) {
								// Magazine apps ship the page inside the assets under "magazine/".
								String fileName = new String("magazine/" + url);

								AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
								try (InputStream is = am.open(fileName)) {
									// The stream is read into memory whole; a size of zero leaves
									// doc null, which yields "NOK".
									int size = is.available();
									if (size > 0) {
										byte[] data = new byte[size];
										IOUtils.readFully(is, data);

										TMLog.i(FileLocator.class, "Rendering PDF file: <assets>/" + fileName);

										doc = new PDFDocument(data, data.length, "");
									}
								}
							} else if (imageUrlFile.exists()) {
								byte[] data = FileUtils.readFileToByteArray(imageUrlFile);

								TMLog.i(FileLocator.class, "Rendering PDF file: " + imageUrlFile.toString());

								doc = new PDFDocument(data, data.length, "");
							}

						} else {

							if (ReaderApplication.appType == Publication.Type.magazine) {
								AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
								// A region decoder lets each strip decode only its rows instead of
								// the whole tall image.
								bitmapDecoder = BitmapRegionDecoder.newInstance(assetManager.open("magazine/" + longpage.getFull()), true);
							} else {

								// Same locator arguments as imageUrlFile above, so this resolves
								// the same file.
								File imageUrl = FileLocator.getPathForUrl(longpage.getFull(), ReaderApplication.readeractivity,
										Integer.parseInt(longpage.getNumber()) - 1, (int) (longpage.getWidth() * ReaderApplication.scale), (int) (longpage.getHeight() * ReaderApplication.scale), false);
								bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
							}

						}

						// a PDF that is not there (yet) or empty leaves no document to show
						result = (pdfBased && doc == null) ? "NOK" : "OK";
					} catch (Exception ex) {
						result = "NOK";
						TMLog.e(FileLocator.class, "Failed to read: <assets>/" + url, ex);
					}

					return result;
				}

				@Override
				protected void onPostExecute(String message) {

					// the page file could not be opened: the thumbnail stays
					if (!"OK".equals(message)) {
						return;
					}

					// pageWidth and pageHeight are set here on the UI thread, where the strip
					// layout uses them.
					pageWidth = (int) (longpage.getWidth() * ReaderApplication.scale);
					pageHeight = (int) (longpage.getHeight() * ReaderApplication.scale);

					if (pdfBased) {
						// The PDF's own page size, for page 0, serves as the source size.
						PointF pt = doc.getPageSize(0);
						imageWidth = (int) pt.x;
						imageHeight = (int) pt.y;
					} else {
						imageWidth = bitmapDecoder.getWidth();
						imageHeight = bitmapDecoder.getHeight();
					}
					// Example: screen height 1200 gives SPLIT_HEIGHT 800; with pageHeight 3000 and
					// imageHeight 1500 each strip covers 1500*800/3000 = 400 source rows.
					IMAGE_SPLIT_HEIGHT = imageHeight * SPLIT_HEIGHT / pageHeight; // based on image size
					bitmapOptions = new BitmapFactory.Options();
					// Continuing the example: 3000/800 gives 3 full strips, 3000%800 leaves 600
					// screen pixels, and 1500%400 leaves 300 source rows.
					totalItems = pageHeight / SPLIT_HEIGHT;
					latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
					// Integer division can make IMAGE_SPLIT_HEIGHT zero when the image is much
					// shorter than the page, e.g. imageHeight 3 gives 3*800/3000 = 0, and the
					// modulo would then divide by zero.
					if (IMAGE_SPLIT_HEIGHT > 0) {
						latestVerticalImageHeight = imageHeight % IMAGE_SPLIT_HEIGHT;
					} else {
						latestVerticalImageHeight = 0;
					}
					// Taken before totalItems is raised for the remainder, so only full strips
					// rotate.
					maxImagePosition = totalItems;

					lowImageY = 0;
					highImageY = SPLIT_HEIGHT;

					// the upper image
					if (totalItems > 0) {
						imageview1 = new ImageView(mActivity);
						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
							task.execute(0, 0, imageWidth - 1, IMAGE_SPLIT_HEIGHT - 1);
						}

						// FIT_XY stretches each decoded region to the strip's size, since source
						// rows and screen pixels differ in scale.
						imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
						imageview1.setScaleType(ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, 0, 0, 0);
						imageview1.setLayoutParams(layoutParams);

						backgroundContainer.addView(imageview1);
					}

					// the second image
					if (totalItems > 1) {
						imageview2 = new ImageView(mActivity);
						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 2 - 1);
						}
						imageview2.setLayerType(View.LAYER_TYPE_NONE, null);
						imageview2.setScaleType(ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT, 0, 0);
						imageview2.setLayoutParams(layoutParams);

						backgroundContainer.addView(imageview2);

						// highImage records which view now holds the bottom strip, so the first
						// downward rotation reuses imageview1, the top one.
						highImage = 2;
						highImagePosition = 2;
					}

					// the third image
					if (totalItems > 2) {
						imageview3 = new ImageView(mActivity);

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * 2, pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * 2, imageWidth - 1, IMAGE_SPLIT_HEIGHT * 3 - 1);
						}
						imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
						imageview3.setScaleType(ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * 2, 0, 0);
						imageview3.setLayoutParams(layoutParams);

						backgroundContainer.addView(imageview3);

						highImage = 3;
						highImagePosition = 3;
					}

					// the bottom image (last part)
					if (latestVerticalHeight > 0) {
						imageviewlatest = new ImageView(mActivity);
						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageviewlatest, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, totalItems * SPLIT_HEIGHT, pageWidth, (int) latestVerticalHeight);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions);
							task.execute(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth - 1, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight) - 1);
						}
						imageviewlatest.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
						layoutParams.setMargins(offsetX, totalItems * SPLIT_HEIGHT, 0, 0);
						imageviewlatest.setLayoutParams(layoutParams);
						backgroundContainer.addView(imageviewlatest);
						// After this totalItems includes the remainder strip; maxImagePosition is
						// already fixed.
						totalItems++;
					}
				}

				@Override
				protected void onCancelled(String message) {
					// cleanup came first: what this task opened is released here
					if (bitmapDecoder != null) {
						bitmapDecoder.recycle();
					}
					if (doc != null && !doc.wasReleased()) {
						doc.release();
					}
				}
			};

			asyncBitmapTask.execute();

			interactiveContainer.render();
		}
	}

	public void runAutoPlay() {
		interactiveContainer.runAutoPlay();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Before the strips exist maxImagePosition is 0 and lowImagePosition is 1, so neither
		// branch moves anything.
		if (isRendered) {
			int dy = t - oldt;

			// Each event moves at most one view, one strip step.
			if (dy < 0) {

				// Example with SPLIT_HEIGHT 800 after one downward move (lowImagePosition 2,
				// lowImageY 800): scrolling to t=799 pulls the bottom view up to screen top 0.
				if (lowImagePosition > 1 && t < lowImageY) {

					// The bottom view moves to the top; views cycle 1, 2, 3, so the one above it
					// in that cycle becomes the new bottom.
					if (highImage == 1) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, doc, opacity);
							// lowImagePosition - 2 is the 0-based index of the strip just above
							// the top loaded one.
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
						imageview1.setLayoutParams(layoutParams);
						highImage = 3;
						lowImage = 1;
						lowImagePosition--;
						highImagePosition--;
						// Both thresholds move up one strip so they again mark the top loaded
						// strip's edges.
						lowImageY = lowImageY - SPLIT_HEIGHT;
						highImageY = highImageY - SPLIT_HEIGHT;

					} else if (highImage == 2) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
						imageview2.setLayoutParams(layoutParams);
						highImage = 1;
						lowImage = 2;
						lowImagePosition--;
						highImagePosition--;
						lowImageY = lowImageY - SPLIT_HEIGHT;
						highImageY = highImageY - SPLIT_HEIGHT;

					} else if (highImage == 3) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
						imageview3.setLayoutParams(layoutParams);
						highImage = 2;
						lowImage = 3;
						lowImagePosition--;
						highImagePosition--;
						lowImageY = lowImageY - SPLIT_HEIGHT;
						highImageY = highImageY - SPLIT_HEIGHT;

					}
				}
			} else {
				// Example with SPLIT_HEIGHT 800 and 5 full strips: at t=801 the top view moves to
				// strip index 3 (screen top 2400), the positions become 2 and 4, and the
				// thresholds become 800 and 1600.
				if ((maxImagePosition > highImagePosition) && (t > highImageY)) {

					// The top view is reused below; the next view in the cycle becomes the new
					// top.
					if (lowImage == 1) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, doc, opacity);
							// highImagePosition is 1-based, so used as a 0-based index it names
							// the strip just below the bottom loaded one.
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1,
									IMAGE_SPLIT_HEIGHT * ((highImagePosition) + 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (highImagePosition), 0, 0);
						imageview1.setLayoutParams(layoutParams);
						highImage = 1;
						lowImage = 2;
						lowImagePosition++;
						highImagePosition++;
						lowImageY = lowImageY + SPLIT_HEIGHT;
						highImageY = highImageY + SPLIT_HEIGHT;

					} else if (lowImage == 2) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1,
									IMAGE_SPLIT_HEIGHT * ((highImagePosition) + 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (highImagePosition), 0, 0);
						imageview2.setLayoutParams(layoutParams);
						highImage = 2;
						lowImage = 3;
						lowImagePosition++;
						highImagePosition++;
						lowImageY = lowImageY + SPLIT_HEIGHT;
						highImageY = highImageY + SPLIT_HEIGHT;

					} else if (lowImage == 3) {

						if (pdfBased) {
							BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, doc, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (highImagePosition), pageWidth, SPLIT_HEIGHT);
						} else {
							BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
							task.execute(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth - 1,
									IMAGE_SPLIT_HEIGHT * ((highImagePosition) + 1) - 1);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
						layoutParams.setMargins(offsetX, SPLIT_HEIGHT * (highImagePosition), 0, 0);
						imageview3.setLayoutParams(layoutParams);
						highImage = 3;
						lowImage = 1;
						lowImagePosition++;
						highImagePosition++;
						lowImageY = lowImageY + SPLIT_HEIGHT;
						highImageY = highImageY + SPLIT_HEIGHT;

					}
				}
			}
		}
	}

	public void scrollToTop() {
		TMLog.ed(getClass(), "scrollToTop");
		// Posting defers the scroll to a later pass on the UI thread, after pending layout has
		// measured the content.
		post(new Runnable() {
			public void run() {
				fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	public void scrollToBottom() {
		TMLog.ed(getClass(), "scrollToBottom");
		post(new Runnable() {
			public void run() {
				fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	public void cleanup() {
		TMLog.ed(getClass(), "cleanup");
		// Nothing to undo if render() never ran.
		if (isRendered) {
			// a page still loading adds no strips; its decoder or document is released when it ends
			asyncBitmapTask.cancel(false);

			// Clearing the bitmaps drops the views' hold on the decoded strips.
			if (thumbImageView != null) {
				thumbImageView.setImageBitmap(null);
			}

			if (imageview1 != null) {
				imageview1.setImageBitmap(null);
			}

			if (imageview2 != null) {
				imageview2.setImageBitmap(null);
			}

			if (imageview3 != null) {
				imageview3.setImageBitmap(null);
			}

			if (imageviewlatest != null) {
				imageviewlatest.setImageBitmap(null);
			}

			// The wasReleased check keeps a document that onCancelled already released from being
			// released twice.
			if (bitmapDecoder != null) {
				bitmapDecoder.recycle();
			}

			if (doc != null && !doc.wasReleased()) {
				TMLog.i(FileLocator.class, "Releasing PDF file: <assets>/");
				doc.release();
			}

			// Strip indices return to their start values; the Y thresholds and strip counts are
			// set afresh by the next render's onPostExecute.
			lowImage = 1;
			highImage = 1;
			lowImagePosition = 1;
			highImagePosition = 1;

			cleanupInteractiveContent();

			// Allows render() to run again on this view.
			isRendered = false;
		}
	}

	/**
	 * Hands teardown of interactive content to the interactive container; cleanup() calls it as
	 * its last step.
	 */
	public void cleanupInteractiveContent() {
		TMLog.ed(getClass(), "cleanupAutoplay");
		interactiveContainer.cleanup();
	}

	/**
	 * Stops autoplay in the interactive container without the other teardown that cleanup() does.
	 */
	public void stopAutoPlay() {
		TMLog.ed(getClass(), "cleanupAutoplay");
		interactiveContainer.stopAutoPlay();
	}
}
