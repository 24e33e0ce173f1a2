/*
 * Shows one page's full-size image: PDF pages are rendered to a bitmap on a background thread, and
 * any other image is handed to Universal Image Loader. render() picks the path by whether the
 * page's full path ends in ".pdf". Once an image is on screen, both paths set imageLoaded and call
 * the listener; a later render() then only calls the listener. reset() clears the flag and the
 * bitmap and cancels the task picked by the same extension test, so the next render() starts over.
 * Both paths treat the page number as one-based and scale its width and height by
 * ReaderApplication.scale.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PageImageView extends ImageView {
	private Page page;
	/**
	 * Set to true only after a bitmap has been shown, and back to false only by reset().
	 */
	private boolean imageLoaded;
	/**
	 * Only one of the two task fields is used for a given page, because render() and reset() apply
	 * the same ".pdf" test.
	 */
	private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;
	private AsyncTask<Void, Void, String> asyncTask;
	private ImageView mImageView;

	public PageImageView(Context context, Page page) {
		super(context);
		this.page = page;

		// no hardware/software layer for this view
		setLayerType(View.LAYER_TYPE_NONE, null);

		// Alias of this view, so the anonymous task and the loader listener can refer to it.
		mImageView = this;
	}

	public interface ArticleLoadingListener {
		public void articleLoaded();
	}

	public void render(
			final ArticleLoadingListener articleLoadingListener) {
		TMLog.ed(getClass(), "render");
		// An image already shown is not reloaded; the caller still gets its callback.
		if (!isImageLoaded()) {

			/**
			 * Detect PDF based on extension, if this is the case we don't use
			 * the ImageLoader library
			 */
			if (this.page.getFull().endsWith(".pdf")) {

				asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						// A null bitmap comes from a missing file, an empty asset or a failed
						// render. The flag stays false and the listener is not called, so the page
						// can be rendered again later.
						if (bitmap != null) {
							mImageView.setImageBitmap(bitmap);
							imageLoaded = true;

							// invoke listener
							if (articleLoadingListener != null)
								articleLoadingListener.articleLoaded();
						}
					}

					@Override
					protected Bitmap doInBackground(Void... params) {
						final String url = PageImageView.this.page.getFull();
						// The model's number is one-based and the renderer wants a zero-based
						// index: page "3" is drawn as index 2.
						final int pageNumber = Integer
								.parseInt(page.getNumber()) - 1;
						// For example, a 768 wide page with scale 1.5 gives 1152; the cast drops
						// any fraction.
						final int width = (int) (PageImageView.this.page
								.getWidth() * ReaderApplication.scale);
						final int height = (int) (PageImageView.this.page
								.getHeight() * ReaderApplication.scale);

						// Only the file-system branch reads this file; the asset branch builds its
						// own path from the url.
						File imageUrlFile = FileLocator
								.getPathForUrl(
										url,
										ReaderApplication.readeractivity,
										pageNumber,
										width,
										height, false);

						/*
						 * catch all exceptions
						 */
						Bitmap bitmap = null;
						InputStream is = null;
						PDFDocument doc = null;
						try {
							// Passed to drawPage as the opacity argument for both sources.
							int opacity = 255;
							/**
							 * The assets
							 * 
							 * If the system is built specifically for app
							 * magazine the files are stored in a different
							 * directory
							 */
							if (ReaderApplication.appType == Publication.Type.magazine) {
								// Magazine builds keep their PDFs under the "magazine" folder of
								// the app assets.
								String fileName = new String("magazine/" + url);

								AssetManager am = ReaderApplication.readeractivity
										.getResources().getAssets();
								is = am.open(fileName);
								// available() is used as the full size and the buffer is read in
								// full. An empty asset leaves bitmap null.
								int size = is.available();
								if (size > 0) {
									byte[] data = new byte[size];
									IOUtils.readFully(is, data);
									is.close();

									TMLog.i(
													FileLocator.class,
													"Rendering PDF file: <assets>/"
															+ fileName);
									// The bitmap has the scaled page size, and drawPage fills it
									// entirely from (0,0).
									bitmap = Bitmap.createBitmap(width,
											height, Bitmap.Config.ARGB_8888);
									doc = new PDFDocument(
											data, data.length, "");
									doc.drawPage(
											pageNumber,
											bitmap,
											bitmap.getWidth(),
											bitmap.getHeight(),
											0,
											0,
											bitmap.getWidth(),
											bitmap.getHeight(),
											opacity);

									// close the PDF doc
									if (doc != null
											&& !doc.wasReleased()) {
										TMLog.i(
														FileLocator.class,
														"Releasing PDF file: <assets>/"
																+ fileName);
										// Releasing here frees the document as soon as the page is
										// drawn; the finally block checks wasReleased so it does
										// not release it a second time.
										doc.release();
									}
								}
							} else {
								/**
								 * The file system
								 */
								if (imageUrlFile.exists()) {
									// The whole PDF is loaded into memory before it is parsed.
									byte[] data = FileUtils
											.readFileToByteArray(imageUrlFile);

									TMLog.i(FileLocator.class,
													"Rendering PDF file: "
															+ imageUrlFile
																	.toString());
									bitmap = Bitmap.createBitmap(width,
											height, Bitmap.Config.ARGB_8888);
									doc = new PDFDocument(
											data, data.length, "");
									doc.drawPage(
											pageNumber,
											bitmap,
											bitmap.getWidth(),
											bitmap.getHeight(),
											0,
											0,
											bitmap.getWidth(),
											bitmap.getHeight(),
											opacity);

									// close the PDF doc
									if (doc != null
											&& !doc.wasReleased()) {
										TMLog.i(FileLocator.class,
														"Releasing PDF file: "
																+ imageUrlFile
																		.toString());
										doc.release();
									}
								}
							}
						} catch (Exception ex) {
							// a page that failed to render is not shown, so a later render
							// tries again
							bitmap = null;
							TMLog.e(FileLocator.class,
									"Failed to read: <assets>/" + url,
									ex);
						} finally {
							// Closes the asset stream even when reading or rendering threw before
							// the explicit close.
							IOUtils.closeQuietly(is);
							// Also covers a drawPage that threw after the document was created.
							if (doc != null && !doc.wasReleased()) {
								doc.release();
							}
						}

						return bitmap;
					}

				}.execute();

			}

			/**
			 * If the full screen image isn't a PDF we use the ImageLoader
			 */
			else {

				// The worker thread only builds the image URI; the display itself is started on
				// the main thread in onPostExecute.
				asyncTask = new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPostExecute(String imageUrl) {

						try {

							// Drops any display still pending for this view, so an earlier load
							// cannot replace the new image.
							ImageLoader.getInstance().cancelDisplayTask(
									mImageView);

							// and display...
							ImageLoader.getInstance().displayImage(imageUrl,
									mImageView,
									new ImageLoadingListener() {

										public void onLoadingStarted(
												String imageUri, View view) {
										}

										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {
											TMLog.e(getClass(),
													"Failed to load: "
															+ imageUri
															+ " ("
															+ failReason
																	.toString()
															+ ")",
													failReason.getCause());
										}

										public void onLoadingComplete(
												String imageUri, View view,
												Bitmap loadedImage) {
											// The background resource is cleared once the real
											// image is in place.
											imageLoaded = true;
											PageImageView.this
													.setBackgroundResource(0);

											// invoke listener
											if (articleLoadingListener != null)
												articleLoadingListener
														.articleLoaded();

										}

										public void onLoadingCancelled(
												String imageUri, View view) {
										}
									});
						} catch (Exception e) {
							TMLog.ed(getClass(),
									"something wrong when rendering the image");

						}

					}

					@Override
					protected String doInBackground(Void... params) {

						String imageUrl;

						// check if we need to load the image from the asset
						// directory (inside a magazine build) or from the
						// filesystem
						if (ReaderApplication.appType == Publication.Type.magazine
								&& !PageImageView.this.page.getFull()
										.endsWith(".pdf")) {
							// the image file references a file inside
							// the 'magazine' asset folder

							imageUrl = "assets://magazine/"
									+ PageImageView.this.page.getFull();
						} else {
							// the image file is located on the filesystem

							File imageUrlFile = FileLocator
									.getPathForUrl(
											PageImageView.this.page
													.getFull(),
											ReaderApplication.readeractivity,
											Integer.parseInt(PageImageView.this.page
													.getNumber()) - 1,
											(int) (PageImageView.this.page
													.getWidth() * ReaderApplication.scale),
											(int) (PageImageView.this.page
													.getHeight() * ReaderApplication.scale),
											false);

							imageUrl = "file:///" + imageUrlFile.toString();
						}

						return imageUrl;

					}

				}.execute();

			}

		} else {
			// invoke listener
			if (articleLoadingListener != null)
				articleLoadingListener.articleLoaded();
		}
	}

	public Page getPage() {
		return page;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void reset() {
		TMLog.ed(getClass(), "reset");
		// Cleared first, so isImageLoaded() reports false at once, even while a task is still
		// being cancelled.
		imageLoaded = false;
		setImageBitmap(null);

		if (this.page.getFull().endsWith(".pdf")) {
			if (asyncBitmapTask != null) {
				// Once an AsyncTask is cancelled, its onPostExecute does not run, so a render that
				// is still running cannot put its bitmap back.
				asyncBitmapTask.cancel(true);
				asyncBitmapTask = null;
			}

		} else {
			/**
			 * Cancel and clear image resources
			 */
			if (asyncTask != null) {
				asyncTask.cancel(true);
				asyncTask = null;
			}
			ImageLoader.getInstance().cancelDisplayTask(this);
			// Clears the whole memory cache of the shared loader, not only this page's image.
			ImageLoader.getInstance().clearMemoryCache();
		}

	}
	

}
