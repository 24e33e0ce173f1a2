/*
 * Shows one tall scrollable item, either a bitmap or the first page of a PDF, as horizontal strips
 * inside a ScrollView, with movie placeholders and web viewers layered above them. The constructor
 * starts an AsyncTask that opens a PDFDocument or a BitmapRegionDecoder in the background. On the
 * UI thread it then sizes the strips and creates up to three full strips plus one remainder strip,
 * each filled by a worker task. As the user scrolls, onScrollChanged moves whichever of the three
 * full-strip views is furthest away to the other end and re-decodes it, so only three full strips
 * ever exist. A touch listener decides when the parent may take the gesture and, with paging on,
 * snaps to page boundaries; cleanUp releases bitmaps, decoder and document.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.bitmap.BitmapDecoderWorkerTask;
import com.allalin.androidreader.bitmap.BitmapPdfWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ScrollableView extends ScrollView {
	/**
	 * Model being rendered; it supplies the file path, scaled and unscaled sizes, the paging flag
	 * and the movie, sound and web viewer lists.
	 */
	private Scrollable s;
	/**
	 * Assigned only on the non-PDF path, on the background thread; stays null if loading failed,
	 * and then onPostExecute returns before creating any strip.
	 */
	private BitmapRegionDecoder bitmapDecoder;
	private BitmapFactory.Options bitmapOptions;
	private ImageView imageview1;
	private ImageView imageview2;
	private ImageView imageview3;
	/**
	 * Remainder strip, latestVerticalHeight tall, placed after the last full strip;
	 * onScrollChanged never moves or re-decodes it.
	 */
	private ImageView imageviewlatest;
	
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmaplatest;
	
	/**
	 * Number of full SPLIT_HEIGHT strips; it is incremented once more when a remainder strip is
	 * added.
	 */
	private int totalItems;
	/**
	 * Leftover height in view pixels after the full strips.
	 */
	private double latestVerticalHeight;
	
	/**
	 * Same leftover height, measured in source units (PDF page units or bitmap pixels).
	 */
	private double latestVerticalImageHeight;
	
	/**
	 * lowImage and highImage hold which of imageview1..3 is currently topmost and bottommost; the
	 * Position fields are the 1-based strip indexes those views show.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	private int lowImagePosition = 1;
	private int highImagePosition = 1;
	/**
	 * Set to the full-strip count before totalItems counts the remainder, so scrolling down never
	 * moves a view onto the remainder's slot; it stays 0 until loading finishes, which blocks all
	 * recycling until then.
	 */
	private int maxImagePosition;
	/**
	 * Scroll offsets that trigger recycling: scrolling up below lowImageY or down past highImageY
	 * moves one view; they start at 0 and SPLIT_HEIGHT and shift by SPLIT_HEIGHT per move.
	 */
	private int lowImageY;
	private int highImageY;
	
	/**
	 * page sizes are the on-screen (scaled content) pixels; image sizes are the source dimensions
	 * that region requests are expressed in.
	 */
	private int pageWidth;
	private int pageHeight;
	private int imageWidth;
	private int imageHeight;
	
	/**
	 * Strip height in view pixels, two thirds of ReaderApplication.height; a height of 1200 gives
	 * 800.
	 */
	private int SPLIT_HEIGHT = (int) (ReaderApplication.height*2.0/3.0);
	/**
	 * SPLIT_HEIGHT converted to source units in onPostExecute.
	 */
	private int IMAGE_SPLIT_HEIGHT;
	
	private Handler mHandler = new Handler();
	private ScrollableInteractiveContainer interactiveContainer;
	private ScrollableBackgroundContainer backgroundContainer;
	private AsyncTask<Void, Void, String> asyncBitmapTask;
	private ScrollView scrollview;
	
	/**
	 * Handed unchanged to every PDF worker task.
	 */
	private double opacity = 0d;
	private boolean pdfBased = false;
	private PDFDocument doc;
	
	
	//Paging
	private int pagingPos1;
	/**
	 * pagingPos1 is the top of the page currently snapped to and pagingPos2 the top of the next
	 * one; they start at 0 and one visible height.
	 */
	private int pagingPos2;
	/**
	 * Threshold for counting vertical movement; taken from the overfling distance rather than the
	 * touch slop.
	 */
	private int mTouchSlop;
	/**
	 * Set on ACTION_DOWN, and reset to the scroll offset in onScrollChanged whenever a border is
	 * reached.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	private TwixlReaderAndroidActivity mActivity;
	/**
	 * Edge flags read by the touch listener; the view starts at the top, so hitBorderTop begins
	 * true.
	 */
	private boolean hitBorderTop;
	private boolean hitBorderBottom;
	
	public ScrollableView(Context context, Scrollable scrollable) {
		super(context);
		TMLog.ed(ScrollableView.class,"scrollableView");
		s = scrollable;
		
		// PDF mode is chosen from the file extension alone.
		if(s.getFile().endsWith(".pdf"))
			pdfBased = true;
		
		// The context must be a TwixlReaderAndroidActivity, otherwise this cast throws
		// ClassCastException.
		mActivity = (TwixlReaderAndroidActivity) context;
		pagingPos1 = 0;
		pagingPos2 = scrollable.getScaledH();
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledOverflingDistance();
		
		hitBorderTop = true;
		hitBorderBottom = false;
		
		backgroundContainer = new ScrollableBackgroundContainer(mActivity);				
		interactiveContainer = new ScrollableInteractiveContainer(mActivity);
		interactiveContainer.setTag("default");
		
		asyncBitmapTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = s.getFile();
				int width = s.getScaledContentW();
				int height = s.getScaledContentH();
					
				// Resolved with the scaled content size; only the non-magazine PDF branch reads
				// this file.
				File imageUrlFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, width, height, true);
				
				try {
					if(pdfBased){
						// Magazine apps read their files from the assets under the "magazine/"
						// prefix.
						if(ReaderApplication.appType == Publication.Type.magazine) {
							String fileName = new String("magazine/"+url);
							AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();	
							try (InputStream is = am.open(fileName)) {
						        // available() is taken as the whole file size; when it is 0 no
						        // document is built, doc stays null, and onPostExecute stops
						        // early.
						        int size = is.available();
						        if (size > 0) {
						        	byte[] data = new byte[size];
						        	IOUtils.readFully(is, data);
						        	
						        	TMLog.i(FileLocator.class, "Rendering PDF file: <assets>/" + fileName);
									doc = new PDFDocument(data, data.length, "");
								}
							}
						} else {
							// A missing downloaded file also leaves doc null.
							if(imageUrlFile.exists()){
								byte[] data = FileUtils.readFileToByteArray(imageUrlFile);
								TMLog.i(FileLocator.class, "Rendering PDF file: " + imageUrlFile.toString());
								doc = new PDFDocument(data, data.length, "");
							}
							
						}		
					} else {
						if(ReaderApplication.appType == Publication.Type.magazine) {	
							AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
							bitmapDecoder = BitmapRegionDecoder.newInstance(assetManager.open("magazine/"+s.getFile()), true);
						} else {
							// Downloaded images are resolved with the unscaled content size,
							// unlike the PDF path above.
							File imageUrl = FileLocator.getPathForUrl(s.getFile(), ReaderApplication.readeractivity, 0, (int) s.getContentW(), (int) s.getContentH(), true);
							bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
						}
					}
					return "OK";
				}
	            catch (Exception ex) {
	            	// Any exception is logged and "NOK" returned; onPostExecute ignores the result
	            	// string and relies on doc or bitmapDecoder being null instead.
	            	TMLog.e(FileLocator.class, "Failed to read: <assets>/" + url, ex);
	            	return "NOK";
	            }
			}
			@Override
			protected void onPostExecute(String result) {				

				// Runs on the UI thread once loading ends, so views can be created and added here.
				pageWidth = s.getScaledContentW();
				pageHeight = s.getScaledContentH();
				if(pdfBased){
					if(doc==null) return;
					// Only page 0 is used; its size becomes the source image size.
					PointF pt = doc.getPageSize(0);
					imageWidth = (int) pt.x;
					imageHeight = (int) pt.y;
				} else {
					if(bitmapDecoder==null) return;
					imageWidth = bitmapDecoder.getWidth();
					imageHeight = bitmapDecoder.getHeight();
				}
				// Integer arithmetic: imageHeight 3000, SPLIT_HEIGHT 800 and pageHeight 2400 give
				// 1000 source units per strip; a pageHeight of 0 would throw ArithmeticException.
				IMAGE_SPLIT_HEIGHT = imageHeight*SPLIT_HEIGHT/pageHeight;
				bitmapOptions = new BitmapFactory.Options();
				
				// With pageHeight 2500 and SPLIT_HEIGHT 800 this gives 3 full strips and a
				// remainder of 100 view pixels.
				totalItems = pageHeight/SPLIT_HEIGHT;
				latestVerticalHeight = pageHeight%SPLIT_HEIGHT;
								
				// Continuing the example with imageHeight 3125 and IMAGE_SPLIT_HEIGHT 1000, the
				// source remainder is 125.
				latestVerticalImageHeight = imageHeight%IMAGE_SPLIT_HEIGHT;
				
				maxImagePosition = totalItems;
				lowImageY = 0;
				highImageY = SPLIT_HEIGHT;
				BitmapPdfWorkerTask pdfTask;
				BitmapDecoderWorkerTask decoderTask;
				
				// Strip 1 sits at the top; the PDF task gets the page size followed by the strip's
				// x, top, width and height in view pixels, while the decoder task gets source
				// coordinates whose right and bottom values stop one short of imageWidth and the
				// next strip's start.
				if(totalItems>0) {	
					imageview1 = new ImageView(mActivity);
					if(pdfBased){
						pdfTask = new BitmapPdfWorkerTask(imageview1, doc, opacity);
						pdfTask.execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);
					} else {
						decoderTask = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
						decoderTask.execute(0, 0, imageWidth-1, IMAGE_SPLIT_HEIGHT-1);
					}
					imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
					// FIT_XY stretches each decoded region to exactly pageWidth by SPLIT_HEIGHT.
					imageview1.setScaleType(ImageView.ScaleType.FIT_XY);
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
					layoutParams.setMargins(0, 0, 0, 0);
					imageview1.setLayoutParams(layoutParams);
					backgroundContainer.addView(imageview1);
				}
				
				if(totalItems>1) {
					
					imageview2 = new ImageView(mActivity);
					if(pdfBased){
						pdfTask = new BitmapPdfWorkerTask(imageview2, doc, opacity);
						pdfTask.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
					} else {
						decoderTask = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
						decoderTask.execute(0, IMAGE_SPLIT_HEIGHT, imageWidth-1, IMAGE_SPLIT_HEIGHT*2-1);
					}
					imageview2.setLayerType(View.LAYER_TYPE_NONE, null);					
					imageview2.setScaleType(ImageView.ScaleType.FIT_XY);
					
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
					layoutParams.setMargins(0, SPLIT_HEIGHT, 0, 0);
					imageview2.setLayoutParams(layoutParams);
					backgroundContainer.addView(imageview2);
					// View 2 is now the bottom view, at strip index 2.
					highImage = 2;
					highImagePosition = 2;
				}
				
				if(totalItems>2) {
					
					imageview3 = new ImageView(mActivity);
					if(pdfBased){
						pdfTask = new BitmapPdfWorkerTask(imageview3, doc, opacity);
						pdfTask.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*2, pageWidth, SPLIT_HEIGHT);
					} else {
						decoderTask = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
						decoderTask.execute(0, IMAGE_SPLIT_HEIGHT*2, imageWidth-1, IMAGE_SPLIT_HEIGHT*3-1);
					}
					imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
					imageview3.setScaleType(ImageView.ScaleType.FIT_XY);
										
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
					layoutParams.setMargins(0, SPLIT_HEIGHT*2, 0, 0);
					imageview3.setLayoutParams(layoutParams);
					backgroundContainer.addView(imageview3);
					highImage = 3;
					highImagePosition = 3;
				}
				
				// The remainder strip is only created when pageHeight is not a multiple of
				// SPLIT_HEIGHT.
				if(latestVerticalHeight>0){
					imageviewlatest = new ImageView(mActivity);	
						if(pdfBased){
							pdfTask = new BitmapPdfWorkerTask(imageviewlatest,doc, opacity);
							// With 3 full strips of 800 the remainder starts at 2400 and is 100
							// tall.
							pdfTask.execute(pageWidth, pageHeight, 0, totalItems*SPLIT_HEIGHT,pageWidth, (int) latestVerticalHeight);
						} else {
							decoderTask = new BitmapDecoderWorkerTask(imageviewlatest,bitmapDecoder, bitmapOptions);
							// With the example numbers this asks for source rows 3000 through
							// 3124.
							decoderTask.execute(0, totalItems*IMAGE_SPLIT_HEIGHT, imageWidth-1, (int) ((totalItems)*IMAGE_SPLIT_HEIGHT+latestVerticalImageHeight)-1);
						}
					imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,(int) latestVerticalHeight);
					layoutParams.setMargins(0, totalItems*SPLIT_HEIGHT, 0, 0);
					imageviewlatest.setLayoutParams(layoutParams);
					backgroundContainer.addView(imageviewlatest);
					totalItems++;
				}
			}
		}.execute();
		
		// One model flag controls both scrollbars.
		setVerticalScrollBarEnabled(s.isShowScrollbars());
		setHorizontalScrollBarEnabled(s.isShowScrollbars());
		RelativeLayout container = new RelativeLayout(mActivity);
		
		// Both containers get the full content size and overlap; interactiveContainer is added
		// last, so its movies and web viewers are drawn above the tiles.
		RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(s.getScaledContentW(),s.getScaledContentH());
		container.addView(backgroundContainer,fullPageParams);
		container.addView(interactiveContainer,fullPageParams);
		
		// The ScrollView's single child is the container holding both layers.
		addView(container,fullPageParams);
		
		setLayoutParams(fullPageParams);
		scrollview = mActivity.getScrollView(ReaderApplication.currentArticle);
		float defaultScale = s.getFullVisibleScale();
		// Movie placeholders and web viewers are added straight away, without waiting for the
		// background load.
		checkScrollableContent(mActivity, s, interactiveContainer,defaultScale);
		
		// Handles taps and the start of each gesture.
		class GestureListener extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {   
	        	TMLog.ed(getClass(), "onSingleTapConfirmed");
	        	// The tap is first offered to the scrollable's own content in content coordinates
	        	// (the scroll offset added to y); if nothing handles it, it goes to the page-level
	        	// check in page coordinates: global offset plus touch point plus the scrollable's
	        	// position times the global scale.
	        	if(!mActivity.tapCheckScrollable(s, interactiveContainer,(int) e.getX(),  0 + (int) e.getY()+getScrollY())){
	        		mActivity.tapCheck(ReaderApplication.offsetX+e.getX() + s.getX()*ReaderApplication.scale, ReaderApplication.offsetY+e.getY()+s.getY()*ReaderApplication.scale);
	        	}     
	            return super.onSingleTapConfirmed(e);
	        }
			@Override
			public boolean onDown(MotionEvent event) {
				TMLog.ed(getClass(), "onDown");
				// Claims the gesture so the parent cannot intercept it; the touch listener gives
				// it back under the conditions below.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
	    }
		
	    final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
	    // Decides when the parent may intercept, handles paging on release, and always passes the
	    // event on to the gesture detector.
	    OnTouchListener gestureTouchListener = new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            
	    		final float x = event.getX();
	            final float y = event.getY();
	            
	            // Distances are measured from the ACTION_DOWN point; on ACTION_DOWN itself they
	            // use the old values and are ignored.
	            int yDiff = (int) Math.abs(y-mLastTouchY);
	            int xDiff = (int) Math.abs(x-mLastTouchX);
	        	
	            switch (event.getAction()) {
	            	case MotionEvent.ACTION_MOVE:
	            		
	            		// A horizontal drag over a third of the scrollable's width lets the parent
	            		// take over.
	            		if(xDiff>s.getScaledW()/3) {

	            			getParent().requestDisallowInterceptTouchEvent(false);
            			}	            			
	            		
	            		if(yDiff>mTouchSlop) {
	            			// A vertical drag only goes to the parent when it pushes past an edge
	            			// already reached: downward at the top or upward at the bottom.
	            			if(hitBorderTop && ((y-mLastTouchY)>0)){
	            				getParent().requestDisallowInterceptTouchEvent(false);
	            				
	            			}else if(hitBorderBottom && ((y-mLastTouchY)<0)){
	            				getParent().requestDisallowInterceptTouchEvent(false);
	            				
	            			}
	            		}
		        		
	        			break;	        			
	                case MotionEvent.ACTION_DOWN:
		        		mLastTouchX = event.getX();
		        		mLastTouchY = event.getY();
	        			break;
		        	case MotionEvent.ACTION_UP:
		        		// On release with paging enabled, a swipe shorter than half the visible
		        		// height snaps back to the page shown (its top is pagingPos1, the next
		        		// page's pagingPos2), and a longer one moves to the next or previous page.
		        		if(s.isEnablePaging() && yDiff>mTouchSlop){
		        			// Example with visible height 1000 and content 3000, starting at
		        			// positions 0 and 1000: a 600-pixel upward swipe moves them to 1000
		        			// and 2000, while a 300-pixel swipe keeps them, so the scroll below
		        			// snaps back to 0; nothing advances once pagingPos2 reaches 3000.
		        			if((y-mLastTouchY)<0){ //finger moved up
			        			if(yDiff>=scrollable.getScaledH()/2 && pagingPos2<scrollable.getScaledContentH()){
			        				pagingPos1 = pagingPos2;
			        				pagingPos2 = pagingPos2 + scrollable.getScaledH();
			        			}
			        		}else if((y-mLastTouchY)>0){ //finger moved down
			        			if(yDiff>=scrollable.getScaledH()/2 && pagingPos1>0){
			        				pagingPos2 = pagingPos1;
			        				pagingPos1 = pagingPos1 - scrollable.getScaledH();
			        			}
			        		}
			        		// Runs after any paging release beyond the threshold, whether or not
			        		// the page changed.
			        		scrollSmooth(0, pagingPos1);
		        		}
	        			break;
	            }
	            	            
	            return gestureDetector.onTouchEvent(event);
	        }
	    };
	    
	    setOnTouchListener(gestureTouchListener);
	    
	}
	/**
	 * Starts auto sounds and autoplay movies; kept separate from construction so the caller
	 * chooses when media begins.
	 */
	public void runAutoPlay(){
		float defaultScale = s.getFullVisibleScale();
		runScrollableAutoPlay(mActivity,s,interactiveContainer,defaultScale);
	}
	/**
	 * Posts to the handler so the smooth scroll runs later on the main thread instead of inside
	 * the touch dispatch.
	 */
	private void scrollSmooth(int x,final int y){
		TMLog.ed(getClass(), "scrollBy");
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	smoothScrollTo(x,y);
            }
        });
	}
	/**
	 * Adds one placeholder per movie and one web viewer per Webviewer to the interactive layer;
	 * nothing starts playing here.
	 */
	private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {
		TMLog.ed(ScrollableView.class,"checkScrollableAutoplay");
		for(int j = 0; j < s.getMovies().size();j++) {
			Movie autoplaymovie = s.getMovies().get(j);
			addNestedMoviePlaceholder(activity, childContainer, autoplaymovie, defaultScale);	
		}	
		for(int j = 0; j < s.getWebviewers().size();j++) {
			Webviewer wv = s.getWebviewers().get(j);
			addWebViewer(activity, childContainer, wv);
		}
	}
	
	private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {
		TMLog.ed(ScrollableView.class,"checkScrollableAutoplay");
		for(int j = 0; j < s.getSounds().size();j++){
			Sound sound = s.getSounds().get(j);
			// Only sounds flagged auto are created, with the delay truncated to an int.
			if(sound.isAuto()) UISound.createAudio(activity, sound, (int) sound.getDelay());
		}
		for(int j = 0; j < s.getMovies().size();j++){
			Movie autoplaymovie = s.getMovies().get(j);
			if(autoplaymovie.isAutoplay()){
				loadNestedMovie(activity, s, childContainer, autoplaymovie, defaultScale);	
			}
		}	
	}
	
	public void stopAutoPlay(){	
	}
	
	/**
	 * Position and size use only the global scale, not the scrollable's scale; a scale of 1.5
	 * turns x = 100 into a left margin of 150.
	 */
	private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Webviewer wv) {
		TMLog.ed(ScrollableView.class,"addWebViewer");

		int webviewerx = (int) Math.round(ReaderApplication.scale*wv.getX());
		int webviewery = (int) Math.round(ReaderApplication.scale*wv.getY());
		int webviewerw = (int) Math.round(ReaderApplication.scale*wv.getW());
		int webviewerh = (int) Math.round(ReaderApplication.scale*wv.getH());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
		lp.setMargins(webviewerx, webviewery, 0, 0);
	
		UIWebview tmwv = new UIWebview( activity, wv, childContainer, activity.mCustomViewContainer);
		childContainer.addView(tmwv.getLayout(), lp);
		// Reports the web viewer's URL to the activity as an "assetLoad" message.
		activity.sendMessageBack("assetLoad",wv.getUrl());
	}
	
	/**
	 * Size and margins are multiplied by both the scrollable's scale and the global scale; height
	 * 200 with scales 0.5 and 2 stays 200; the tag is "Placeholder" followed by the movie id.
	 */
	private void addNestedMoviePlaceholder(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
		TMLog.ed(ScrollableView.class,"addNestedMoviePlaceholder");

		int videoH = (int) Math.round(autoplaymovie.getH()*scrollableScale*ReaderApplication.scale);
		int videoW = (int) Math.round(autoplaymovie.getW()*scrollableScale*ReaderApplication.scale);
		int marginX = (int) Math.round(autoplaymovie.getX()*scrollableScale*ReaderApplication.scale); 
		int marginY = (int) Math.round(autoplaymovie.getY()*scrollableScale*ReaderApplication.scale);
		
		RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW,videoH);
		lpnested.setMargins(marginX, marginY, 0, 0);
		
		RelativeLayout placeholder = new RelativeLayout(activity);
		placeholder.setTag("Placeholder"+autoplaymovie.getId());
		
		childContainer.addView(placeholder,lpnested);
	}
	
	
	/**
	 * Does nothing when the movie is already the shared current movie; otherwise it removes
	 * earlier movies from the container, adds a new TextureView and controls, and records both in
	 * UINestedMovie's static fields.
	 */
	private void loadNestedMovie(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer,Movie autoplaymovie,float scrollableScale) {
			TMLog.ed(ScrollableView.class,"loadNestedMovie");
			
			RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams((int)(autoplaymovie.getW()*scrollableScale),(int)(autoplaymovie.getH()*scrollableScale));
			
			int contentX = (int) s.getContentX();
			int contentY = (int) s.getContentY();
			
			// Uses only the scrollable's scale and adds the content offset: movie x 50, content x
			// 10 and scale 2 give a left margin of 120.
			lpnested.setMargins((int)((autoplaymovie.getX()+contentX)*scrollableScale),(int)((autoplaymovie.getY()+contentY)*scrollableScale), 0, 0);
			
			if(UINestedMovie.currentMovie != autoplaymovie){
			activity.removePreviousMovies(childContainer);
			
			UINestedMovie uimovie = new UINestedMovie();
			TextureView scaleablemovie = uimovie.createdScaleableMovie(activity, autoplaymovie, UINestedMovie.MovieLayoutType.SCROLLABLE,0,0);
		 
			childContainer.addView(scaleablemovie,lpnested);
			UINestedMovie.currentMovie = autoplaymovie;
			
			//controls
			UINestedMovie.videocontrols = uimovie.initMovieControls(activity,autoplaymovie,s);
			UINestedMovie.videocontrols.bringToFront();		
			
			activity.addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, autoplaymovie, lpnested);
			
			}
		}
	
	
	
	
	/**
	 * Updates the edge flags, then moves at most one strip view per callback, so a large jump may
	 * need several callbacks to catch up.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
    	// Reaching the top does not clear hitBorderBottom, nor does reaching the bottom clear
    	// hitBorderTop; only the middle range clears both.
    	if(t <= 0){
    		hitBorderTop = true;
    		mLastTouchY = t;
    		
    	}else if(t >= s.getScaledContentH()-s.getScaledH()){
    		hitBorderBottom = true;
    		mLastTouchY = t;
    		
    	}else{ //and in the middle of the scrollView
    		hitBorderTop = false;
    		hitBorderBottom = false;
    	}
    	
        if (t - oldt < 0) { //scroll up
        	// Example with SPLIT_HEIGHT 800: after one downward move the views show strips 2 to 4
        	// at 800, 1600 and 2400 with lowImageY 800; scrolling above 800 moves the bottom view
        	// to top margin 800*(2-2) = 0 and shifts every tracker back one strip.
        	if (lowImagePosition>1 && t<lowImageY){
        		// View 1 is at the bottom, so the order is 2, 3, 1; moving it to the top gives 1,
        		// 2, 3, which makes view 3 the new bottom.
        		if(highImage==1){ //move image 1 above image 2
        			if(pdfBased){
        				BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
    				}
        			
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*(lowImagePosition-2), 0, 0);
            		if(imageview1!=null){
            			imageview1.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 3;
            		lowImage = 1;
            		lowImagePosition --;
            		highImagePosition--;
            		lowImageY = lowImageY - SPLIT_HEIGHT;
            		highImageY = highImageY - SPLIT_HEIGHT;
            	}
            	else if(highImage==2){ //move image 2 above image 3
            		if(pdfBased){
            			BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
    				}
            		
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*(lowImagePosition-2), 0, 0);
            		if(imageview2!=null){
            			imageview2.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 1;
            		lowImage = 2;
            		lowImagePosition --;
            		highImagePosition--;
            		lowImageY = lowImageY - SPLIT_HEIGHT;
            		highImageY = highImageY - SPLIT_HEIGHT;
            	}
            	else if(highImage==3){ //move image 3 above image 1
            		if(pdfBased){
            			BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
    				}
            		
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*(lowImagePosition-2), 0, 0);
            		if(imageview3!=null){
            			imageview3.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 2;
            		lowImage = 3;
            		lowImagePosition --;
            		highImagePosition--;
            		lowImageY = lowImageY - SPLIT_HEIGHT;
            		highImageY = highImageY - SPLIT_HEIGHT;
            	}	
        	}       	
        } else { //scroll down
        	// Example with SPLIT_HEIGHT 800 and 5 full strips: from the start (strips 1 to 3,
        	// highImageY 800), scrolling past 800 moves the top view to margin 800*3 = 2400 to
        	// show strip 4; moves stop once highImagePosition reaches maxImagePosition.
        	if (maxImagePosition>highImagePosition && t> highImageY){
        		// View 1 is on top, so it goes below view 3 and view 2 becomes the top.
        		if(lowImage==1){ //move image 1 below image 3
        			if(pdfBased){
            			BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview1, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(highImagePosition), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(highImagePosition), imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
    				}
            		
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*highImagePosition, 0, 0);
            		if(imageview1!=null){
            			imageview1.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 1;
            		lowImage = 2;
            		lowImagePosition ++;
            		highImagePosition++;
            		lowImageY = lowImageY + SPLIT_HEIGHT;
            		highImageY = highImageY + SPLIT_HEIGHT;
            	}
            	else if(lowImage == 2){ //move image 2 below image 1
            		if(pdfBased){
            			BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview2, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(highImagePosition), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview2, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(highImagePosition), imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
    				}
            		
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*highImagePosition, 0, 0);
            		if(imageview2!=null){
            			imageview2.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 2;
            		lowImage = 3;
            		lowImagePosition ++;
            		highImagePosition++;
            		lowImageY = lowImageY + SPLIT_HEIGHT;
            		highImageY = highImageY + SPLIT_HEIGHT;	
            		
            	}else if(lowImage == 3){ //move image 3 below image 2
            		if(pdfBased){
            			BitmapPdfWorkerTask task = new BitmapPdfWorkerTask(imageview3, doc, opacity);
    					task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(highImagePosition), pageWidth, SPLIT_HEIGHT);
    				} else {
    					BitmapDecoderWorkerTask task = new BitmapDecoderWorkerTask(imageview3, bitmapDecoder, bitmapOptions);
    					task.execute(0, IMAGE_SPLIT_HEIGHT*(highImagePosition), imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
    				}
            		
            		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth,SPLIT_HEIGHT);
            		layoutParams.setMargins(0,SPLIT_HEIGHT*highImagePosition, 0, 0);
            		if(imageview3!=null){
            			imageview3.setLayoutParams(layoutParams);
            		}
            		
            		highImage = 3;
            		lowImage = 1;
            		lowImagePosition ++;
            		highImagePosition++;
            		lowImageY = lowImageY + SPLIT_HEIGHT;
            		highImageY = highImageY + SPLIT_HEIGHT;
            	}
        	}
        }
	}
	
	/**
	 * Posted so fullScroll runs after any pending layout has sized the content.
	 */
	public void scrollToTop(){
		TMLog.ed(getClass(), "scrollToTop");
		post(new Runnable() { 
	         public void run() { 
	        	 fullScroll(ScrollView.FOCUS_UP);
	         } 
		});
	}
	
	public void scrollToBottom(){
		TMLog.ed(getClass(), "scrollToBottom");
		post(new Runnable() { 
	         public void run() { 
	        	 fullScroll(ScrollView.FOCUS_DOWN);
	         } 
		});	
	}
	
	/**
	 * Bitmaps are detached from their views before being recycled; then the decoder, the PDF
	 * document and the interactive layer are released and the touch listener removed.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanup");
		if(imageview1!=null){
			imageview1.setImageBitmap(null);
		}
		if(imageview2!=null){
			imageview2.setImageBitmap(null);
		}
		if(imageview3!=null){
			imageview3.setImageBitmap(null);
		}
		if(imageviewlatest!=null){
			imageviewlatest.setImageBitmap(null);
		}
		if(bitmap1!=null){
			bitmap1.recycle();
			bitmap1 = null;
		}
		if(bitmap2!=null){
			bitmap2.recycle();
			bitmap2 = null;
		}
		if(bitmap3!=null){
			bitmap3.recycle();
			bitmap3 = null;
		}
		if(bitmaplatest!=null){
			bitmaplatest.recycle();
			bitmaplatest = null;
		}
		
		if(bitmapDecoder!=null){
			bitmapDecoder.recycle();
		}
		
		// wasReleased() makes a second call skip releasing the document again.
		if(doc!=null && !doc.wasReleased()){
			TMLog.i(FileLocator.class, "Releasing PDF file: <assets>/");
			doc.release();
		}
		
		
		if(interactiveContainer!=null){
			interactiveContainer.cleanup();
		}
		
		this.setOnTouchListener(null);
		// Only asks the VM for a collection; this does not force one to run.
		System.gc();
	}
	
}
