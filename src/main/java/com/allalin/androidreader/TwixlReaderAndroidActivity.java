/*
 * Shows a parsed publication as a horizontally paged set of articles and routes reader taps to the
 * interactive items on the current page. onCreate reads the intent extras to pick the publication
 * type and XML, then either restores the articles from saved state or parses them in the
 * background, and renderXML then builds the topbar, the navigation history and the pager adapter.
 * Taps are hit-tested against buttons, movies, sounds and multistates, with design coordinates
 * mapped to the screen through ReaderApplication.scale and the centring offsets. The static fields
 * and ReaderApplication statics are shared state, and calculateScaleAndOffset must run after
 * xmlWidth, xmlHeight and isPortrait are set.
 */
package com.allalin.androidreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.TMWeboverlayWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.StringUtil;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TwixlReaderAndroidActivity extends FragmentActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Built in renderXML and null before that, which is why most callers check it before use.
	 */
	public static UITopbar topbar;
	/**
	 * shouldShowTopBar gates toggleTopbar entirely; onCreate resets both flags to true.
	 */
	public static boolean showMovieFullScreen, shouldShowTopBar;
	/**
	 * Parent of the view pager, set in initApplication; the embedded web browser is added here so
	 * it covers the pages.
	 */
	public static RelativeLayout root;	
	/**
	 * Null unless useOldScrubber is true, in which case initApplication looks it up and sets its
	 * timeout.
	 */
	private UIScrubber scrubber; // only used if we are using the old Scrubber bottom bar
	
	/**
	 * Defaults to true; the intent extra or the saved-state value (always false) can turn it off.
	 */
	boolean showSplash = true;
	public Properties properties;
	/**
	 * Width <= height, so a square display counts as portrait.
	 */
	public static boolean isPortrait;

	/**
	 * Design dimensions of the chosen publication XML; calculateScale and both offset methods
	 * divide by or multiply with them.
	 */
	public int xmlWidth, xmlHeight;
	
	/**
	 * Static, so the parsed publication outlives this activity instance within the process.
	 */
	public static Publication publicationsettings = new Publication();
	/**
	 * Name of the XML handed to the parsing task; preview mode replaces it with the best-fitting
	 * XML file.
	 */
	public static String publicationFilename = "publication.xml";
	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	/**
	 * Null means "not parsed yet" to checkIfArticlesAreStoredInMemory; kiosk, preview and library
	 * starts set it to null to force a fresh parse.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();
	private Executor executor;
	/**
	 * hideThumbviewerAnimation only hides the topbar while this is true.
	 */
	public boolean closeActionbar;

	/**
	 * Entry just before the newest one in history, or the empty string when there is none; goBack
	 * jumps to it.
	 */
	private String previousVisitUrl;
	/**
	 * Entries have the form "article/page" with a 1-based page, for example "3/2".
	 */
	private ArrayList<String> history;
	/**
	 * Set by the scrollable hit tests on the first hit, so later checks for the same tap are
	 * skipped.
	 */
	private boolean interactionTriggerAfterTap;
	public FrameLayout mCustomViewContainer;
	public RelativeLayout fullscreenMovieLayout;
	public UIEmbeddedWebbrowser mEmbeddedWebview;
	public TMWeboverlayWebview mWeboverlay;
	/**
	 * These two flags decide which layer onBackPressed closes first.
	 */
	public boolean EmbeddedWebviewerShown = false;
	public boolean isWeboverlayShown = false, isMultistateFullscreen;

	/**
	 * Make sure the neighbouring article is pre-rendered once per drag; onPageScrolled clears both
	 * when the article changes.
	 */
	private boolean leftArticleRendered = false, rightArticleRendered = false;
	/**
	 * Hides the topbar; thumbnailhandler posts it after the scrubber timeout and removes it again
	 * when the timer is restarted.
	 */
	public Runnable rThumb;
	public Handler thumbnailhandler;

	/**
	 * hasSavedInstance stops renderXML from jumping to the last article for right-to-left reading
	 * after a restore; fromCreated marks the first onResume after onCreate.
	 */
	private boolean hasSavedInstance, fromCreated;

	public ViewPagerScroller viewPagerScroller;
	public ArrayList<Integer> visibleloadings;

	private int POPUP_SPEED = 300;
	/**
	 * In design units; subtracted from the usable height of 1024x768 or 1024x748 XML when the
	 * status bar is shown.
	 */
	private int IPAD_STATUSBAR_HEIGHT = 20;
	/**
	 * Reset to true per tap and cleared by any hit, so each later check runs only if nothing has
	 * caught the tap yet, and the topbar toggles only when nothing was hit.
	 */
	public boolean showTopbar;
	/**
	 * The multistate shown full screen; onBackPressed returns it to normal mode.
	 */
	public MultistateViewFlipper currentFullscreenVF;
	private PublicationRootView appRootView;
	/**
	 * True only in library mode, on a tablet, with the useOldScrubber extra set.
	 */
	private boolean useOldScrubber;
	public TMViewPager myPager;
	public MyPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TMLog.ed(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		

		// Registers this instance app-wide so other classes can reach the activity.
		ReaderApplication.readeractivity = this;
		visibleloadings = new ArrayList<Integer>();
		useOldScrubber = false;
		properties = new Properties(); // set default settings
		closeActionbar = true;
		interactionTriggerAfterTap = false;
		shouldShowTopBar = true;
		fromCreated = true;
		showMovieFullScreen = true;
		executor = Executors.newSingleThreadExecutor();

		//EPAPYRUS - initialise PlugPDF with the license key
        String key = "YOUR_PLUGPDF_LICENSE_KEY";
        // An invalid license is only logged, so the activity keeps starting even without a working
        // PDF library.
        try {
            PlugPDF.init(ReaderApplication.getAppContext(), key);
            PlugPDF.setUpdateCheckEnabled(false);    //to set never checking about updates of PlugPDF
        } catch (PlugPDFException.InvalidLicense e) 
        {
        	Log.e("KS", "error ", e);
        }

        TMExceptionHandler.init("SdkMainThread"); // init the exception handler
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.main);
		appRootView = (PublicationRootView)this.findViewById(R.id.mainlayout);	
		mCustomViewContainer = (FrameLayout)this.findViewById(R.id.customViewContainer);
		// Fills ReaderApplication.width/height and isPortrait before anything computes scale;
		// initApplication repeats it.
		setOrientationAndWidthHeight();
		if (properties.getAllowAppRating())
			AppRater.app_launched(this); // Gets app rating
		
		// Any appType other than "library" starts analytics; "library" only marks the app type.
		initAnalyticsAndCrittercism();				
		setScrollerBackgroundColor(); // renders the background color
		/**
		 * Check if the application has already been used for this session (we
		 * don't want to show the splash animation twice)
		 */
		if (savedInstanceState != null) {

			// Restoring the articles means checkIfArticlesAreStoredInMemory renders them directly
			// instead of parsing again.
			articles = (ArrayList<Article>) savedInstanceState
					.getSerializable("articles");
			publicationsettings = (Publication) savedInstanceState
					.getSerializable("publicationsettings");
			// onSaveInstanceState always stores false here, so the splash never reappears after a
			// rotation.
			showSplash = savedInstanceState.getBoolean("showSplash");
			xmlWidth = savedInstanceState.getInt("xmlWidth");
			xmlHeight = savedInstanceState.getInt("xmlHeight");
			hasSavedInstance = true;
		} else {
			hasSavedInstance = false;
			// With no extras the splash is shown; with extras but no showSplash key the default
			// true stays.
			if (this.getIntent() == null || this.getIntent().getExtras() == null) 
				showSplash = true;						
			else if (this.getIntent().getExtras().containsKey("showSplash")) 
					showSplash = getIntent().getExtras().getBoolean("showSplash");
		}
		
		toggleSplashscreenAndLoadInitApplication(savedInstanceState);
	}	

	private void setScrollerBackgroundColor() {
		TMLog.ed(this.getClass(), "setScrollerBackgroundColor");
		if (ReaderApplication.properties != null && appRootView != null) {
			// An opacity of 1.0 makes the publication background fully opaque behind the pages.
			appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1.0));
		}
	}

	private void initAnalyticsAndCrittercism() {
		TMLog.ed(this.getClass(), "initAnalyticsAndCrittercism");
		String appTypeString;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
			appTypeString = extras.getString("appType");
		else
			appTypeString = "error";
		
		// The comparison ignores case, so "Library" also counts as library mode.
		if (!appTypeString.equalsIgnoreCase("library"))
			Analytics.initAnalytics(this);
		else {
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {
		TMLog.ed(this.getClass(), "toggleSplashscreenAndLoadInitApplication");
		// App type and file location are worked out only on a fresh start; a restored state keeps
		// the values already held in the statics.
		if (savedInstanceState == null) {
			determineAppTypeAndSetPath();
			if (ReaderApplication.appType == Publication.Type.single) {
				// The expire bar applies only to single-publication apps whose type or edition is
				// "explore".
				if (properties.getAppType().equalsIgnoreCase("explore") || 
				    properties.getProductEdition().equalsIgnoreCase("explore"))
  				showHideExpireBar();
			}				
		}
		// The splash stays visible until renderViewPager hides it once the pager has been set up.
		if (showSplash) {
			ImageView ivsplash = (ImageView) this.findViewById(R.id.ivSplashScreen);
			if (ivsplash != null )
			ivsplash.setVisibility(View.VISIBLE); // Show the loading image
		}
		initApplication();
	}

	private void showHideExpireBar() {
		TMLog.ed(this.getClass(), "showHideExpireBar");
		String appTypeString;
		RelativeLayout expirebar = (RelativeLayout)this.findViewById(R.id.rlAnyoyingMessageContainer);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else
			appTypeString = "error";
		
		// getBoolean defaults to true, so the bar is hidden in library mode only when
		// showNagScreen is explicitly false.
		if (appTypeString.equalsIgnoreCase("library") && !extras.getBoolean("showNagScreen", true)) {
			expirebar.setVisibility(View.GONE);
		}
		else {
			// For an explore edition the bar shows for 6500 ms; the delayed runnable then hides it
			// and clears the global flag.
			if (properties.getProductEdition().equalsIgnoreCase("explore") || publicationsettings.getEdition().equalsIgnoreCase("explore")) {
				expirebar.setVisibility(View.VISIBLE);	
				expirebar.setAlpha(1.0f);
				expirebar.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ReaderApplication.showAnoyingScreen = false;
						expirebar.setVisibility(View.GONE);
					}
				}, 6500);				
			} 
			else 
			{
				expirebar.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Determine the appType and set the correct location on the filesystem
	 * where the publication is located.
	 */
	private void determineAppTypeAndSetPath() {
		TMLog.ed(this.getClass(), "determineAppTypeAndSetPath");
		String appTypeString;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else
			appTypeString = "error";
		
		// Single and magazine apps use the bundled publication, so only the XML and dimension
		// choice is needed.
		if (appTypeString.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appTypeString.equalsIgnoreCase("magazine")) {
			ReaderApplication.appType = Publication.Type.magazine;
			PublicationUtil.setCorrectXmlAndDimension();
		} else if (appTypeString.equalsIgnoreCase("kiosk") && extras != null) {
			// Kiosk publications live in a "publication" subfolder of the path passed in; articles
			// are set to null so they are parsed again.
			ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
			ReaderApplication.productTitle = extras.getString("productTitle");
			articles.clear();
			articles = null;
			ReaderApplication.isKindleFire = false;
			ReaderApplication.appType = Publication.Type.kiosk;			
		} else if (appTypeString.equalsIgnoreCase("preview") && extras != null) {
			// Preview clears any earlier location, then probes every known XML variant on disk.
			FileLocator.reset(); // resets possible previous location					
			ReaderApplication.subPath = extras.getString("appPath");
			ReaderApplication.productTitle = extras.getString("productTitle");
			TMLog.d(getClass(), "Sub path : " + ReaderApplication.subPath);
			TMLog.d(getClass(), "Publication filename : " + publicationFilename);

			List<PublicationUtil.XmlTypes> foundTypes = new ArrayList<PublicationUtil.XmlTypes>();
			for (PublicationUtil.XmlTypes xmlTypes : PublicationUtil.XmlTypes.values()) {
				// A variant counts as found only if its file exists at the located path.
				File pathForUrl = FileLocator.getPathForUrl(xmlTypes.filename(), this, 0, 0, 0, false);
				if(pathForUrl.exists()) {
					foundTypes.add(xmlTypes);
				}
			}
			PublicationUtil.XmlTypes bestFitPublicationXml = PublicationUtil.determineBestFitPublicationXml(foundTypes);
			// With no usable XML the method returns early, so appType, unused-file removal and the
			// XML/dimension step are all skipped.
			if (bestFitPublicationXml == null) 
			{
				return;
			}
			TMLog.d(getClass(), "Best fit " + bestFitPublicationXml.getWidth() + "x" + bestFitPublicationXml.getHeight());
			publicationFilename = bestFitPublicationXml.filename();
			// Stores the chosen XML's design size for the scale calculation.
			setDimensions(bestFitPublicationXml.getWidth(), bestFitPublicationXml.getHeight());
			ReaderApplication.appType = Publication.Type.preview;
			if (articles != null)
				articles.clear();
			ReaderApplication.isKindleFire = false;
			articles = null;
			
		} else if (appTypeString.equalsIgnoreCase("library") && extras != null) {
			// Library mode defaults to an empty path; clearing rootFolder and resolving the path
			// makes FileLocator point at this publication.
			ReaderApplication.subPath = extras.getString("appPath", "");
			ReaderApplication.appType = Publication.Type.library;
			final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			useOldScrubber = isTablet && extras.getBoolean("useOldScrubber", false);
			
			FileLocator.rootFolder = null;
			FileLocator.getPathForUrl(ReaderApplication.subPath, this, 0, 0, 0, false);
			articles.clear();
			articles = null;
		}

		// Only preview and kiosk starts prune leftover files from the publication location.
		if (ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.kiosk) {
			FileLocator.removeUnusedDirsAndFiles();						
		}
		// Runs for every path that reaches this point, so single and magazine starts call it
		// twice.
		PublicationUtil.setCorrectXmlAndDimension();
	}

	private void initApplication() {
		TMLog.ed(this.getClass(), "initApplication");
		setOrientationAndWidthHeight();
        // Kindle Fire devices get a fullscreen window.
        if (ReaderApplication.isKindleFire) {
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
		myPager = ((TMViewPager)findViewById(R.id.myviewpager));
		myPager.linkActivity(this);
    	// The pager's parent is cast to RelativeLayout and kept as the shared root for overlays.
    	root = (RelativeLayout)myPager.getParent();
    	thumbnailhandler = new Handler();
		viewPagerScroller = new ViewPagerScroller(this);
		// Sets the pager's scroll speed to the default used by the scroller.
		viewPagerScroller.setViewPagerSpeed(ViewPagerScroller.DEFAULT_SPEED, myPager);
		if (useOldScrubber) {
			scrubber = (UIScrubber)this.findViewById(R.id.oldScrubberBottomBar);
			scrubber.setTimeout(properties.getScrubberTimout());
		}
		// Reached only after root, the handler and the scrubber exist, because the render path
		// uses them.
		checkIfArticlesAreStoredInMemory();
	}	

	private void checkIfArticlesAreStoredInMemory() {
		TMLog.ed(this.getClass(), "checkIfArticlesAreStoredInMemory");
		// Scale and offset are computed first, because both rendering and the hit tests rely on
		// them.
		calculateScaleAndOffset();
		// A null or empty list means parsing is still needed; otherwise the restored articles are
		// rendered directly.
		if (articles == null || articles.isEmpty()) {
			readXMLAndJson();
		} else {
			Util.resetSensorToOrientation(this);
			renderXML();
		}
	}
	
	private void readXMLAndJson() {
		TMLog.ed(this.getClass(), "readXMLAndJson");
		TMLog.d(getClass(), "Starting parsing task: " + publicationFilename);
		AsyncTask<Context, Void, Boolean> xmlTask = new PublicationParsingTask(this, publicationFilename);
		// Kindle Fire uses execute (serial executor); other devices use the thread pool, so
		// parsing does not wait behind other AsyncTasks.
		if (ReaderApplication.isKindleFire) // KINDLE FIRE!!!
			xmlTask.execute(this);
		else {			
			xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TMLog.ed(this.getClass(), "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Publication state is saved only when parsing has finished (articles non-null).
		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);
			outState.putInt("xmlWidth", xmlWidth);
			outState.putInt("xmlHeight", xmlHeight);
		}

		// The current pager position is kept in ReaderApplication so it survives recreation.
		if (myPager != null)
			ReaderApplication.currentArticle = myPager.getCurrentItem();

		// Playback is stopped so no movie or sound keeps running while the activity is recreated.
		stopCurrentMedia();
	}

	public void renderXML() {				
		TMLog.ed(this.getClass(), "renderXML");
		
		// A fresh topbar and empty history are built on each render.
		topbar = new UITopbar(this, root);
		previousVisitUrl = "";
		history = new ArrayList<String>();
		if (!hasSavedInstance) {
			// Right-to-left publications start at the last article, but only on a fresh start; a
			// restore keeps the saved position.
			if (publicationsettings.getReadingStyle().equals("right-to-left")){
				ReaderApplication.currentArticle = articles.size()-1;
			}
		}
		// Seeds history with the starting article at page 1, so the first addHistory from
		// navigation sets a previous entry.
		addHistory(ReaderApplication.currentArticle + "/1");
		if (useOldScrubber) {
			scrubber.setScrubberItems(this,articles);
		}
		// A failing version check is logged only, so rendering continues.
		try {			
			VersionUtil.showVersionWarningIfNeeded();
		} catch (Throwable ignore) {
			TMLog.e(this.getClass(), ignore);
		}
		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);
		appRootView.init(this);
		renderViewPager();		
	}

	private void setOrientationAndWidthHeight() {
		TMLog.ed(this.getClass(), "setOrientationAndWidthHeight");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);				
		
		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;
		// For example 1080x1920 gives portrait true and 1920x1080 gives false.
		isPortrait = (wPix <= hPix);
		ReaderApplication.width = wPix;
		ReaderApplication.height = hPix;
		TMLog.i(getClass(), "Setting publication scroll view size to: "+wPix +" x "+hPix+"px");		
	}

	public void renderOrientationOnStart() {
		TMLog.ed(this.getClass(), "renderOrientationOnStart");
		// Tells a hosting library app that the publication has loaded, before the first page is
		// rendered.
		sendMessageBack("load_application", null);

		int article = ReaderApplication.currentArticle;
		if ((articles != null && articles.size() > article)) {
			Article object = articles.get(article);
			ArrayList<Page> pages = Util.getCorrectPages(object);
			// articlemap holds the remembered page index per article; it is rendered only if still
			// within range.
			int page = ReaderApplication.articlemap.get(article);

			if (page < pages.size()) {
				Page p = pages.get(page);
				renderPageFromView(page, p, article);
			}
			Analytics.trackPageView(false);
		}
	}

	private void renderPageFromView(int page, Page p, int article) {
		TMLog.ed(this.getClass(), "renderPageFromView: page " + p + " / article "
				+ article);
		if (p != null ) {
			// Long pages recompute scale and offset and render as a whole; normal articles render
			// only the requested page.
			if (p.isLongPage()) {
				calculateScaleAndOffset();
				if (article == ReaderApplication.currentArticle) {
					ReaderApplication.currentArticleType = "long";
				}
				// getScrollView returns null when the article's fragment does not exist yet, so
				// nothing is rendered then.
				LongpageScrollview lpsvto = (LongpageScrollview)getScrollView(article);
				if (lpsvto != null) {
					lpsvto.render();
				}
			} else 
			{
				ArticleScrollview svto = (ArticleScrollview)getScrollView(article);									
				if (svto != null)
					svto.renderPage(page, null);
			}
		}
	}
		
	private void renderViewPager() {
		TMLog.ed(this.getClass(), "renderViewPager");		
		adapter = new MyPagerAdapter(getSupportFragmentManager(), this, articles);
		// let the adapter open at the current article and page
		adapter.initialArticleName = articles.get(ReaderApplication.currentArticle).getName();
		adapter.initialPageIdx = ReaderApplication.getCurrentPagePosition();
		myPager.setAdapter(adapter);
		// Paging can be disabled by the publication, leaving only link navigation.
		myPager.setCurrentItem(ReaderApplication.currentArticle, true);
		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());
		myPager.setOnPageChangeListener(this);
		ImageView ivsplash = (ImageView) this.findViewById(R.id.ivSplashScreen);
    	// The splash is hidden and its bitmap released so the image's memory can be freed.
    	ivsplash.setVisibility(View.GONE); // Hide loading image
    	ivsplash.setImageBitmap(null);
		// rThumb must exist before toggleTopbar or resetThumbnailTocTimer post it.
		initRunnable();
	}
	private void initRunnable() {
		rThumb = new Runnable() {
			public void run() {
				hideThumbviewerAnimation(true);
			}
		};
	}
	public Article getCurrentArticle() {
		TMLog.ed(this.getClass(), "getCurrentArticle");
		// Returns null while articles is null or the current index is past the end.
		return (articles != null && ReaderApplication.currentArticle < articles.size()) ? articles.get(ReaderApplication.currentArticle) : null;
	}
	
	/**
	 * Gets the current page object for the current article. Also masks if there
	 * should be longpages or normal pages.
	 * 
	 */
	public Page getCurrentPageObject() {
		TMLog.ed(this.getClass(), "getCurrentPageObject");
		Article a = getCurrentArticle();
		if (a == null) {
			return null;
		}
		// Picks long pages or normal pages for the article, so the index refers to whichever set
		// is shown.
		ArrayList<Page> thepages = Util.getCorrectPages(a);
		Page p = new Page();
		try {
			// If the lookup throws, the empty Page created above is returned, so only a missing
			// article yields null.
			p = thepages.get(ReaderApplication.getCurrentPagePosition());
		} catch (Exception e) {
			TMLog.e(this.getClass(),"Error getting the pages for the current article");
		}
		return p;
	}

	public void toggleTopbar() {
		TMLog.ed(this.getClass(), "toggleTopbar ");		
		// With the old scrubber the whole topbar logic is bypassed.
		if (useOldScrubber) {
			scrubber.toggleScrubber();
		} else {
			if (topbar != null && publicationsettings.isScrubber()) {				
				if (shouldShowTopBar) {
					topbar.updateTitle();
					// Visible topbar: hide it. Hidden topbar: show it and schedule an auto-hide
					// after the scrubber timeout, for example 3000.0 rounds to 3000 ms.
					if (topbar.isVisible()) {
						closeActionbar = true;
						this.hideThumbviewerAnimation(true);
					} else {
						this.hideThumbviewerAnimation(false);
						try {
							// Removing the pending hide first keeps at most one auto-hide queued.
							this.thumbnailhandler.removeCallbacks(rThumb);
						} catch (Exception e) {
							TMLog.e(getClass(), "No runnable found");
						}
	
						this.thumbnailhandler.postDelayed(rThumb,
								Math.round(properties.getScrubberTimout().doubleValue()));
					}
				}
			}
		}		
	}
	public void hideThumbviewerAnimation(final boolean hide) {
		TMLog.ed(this.getClass(), "hideThumbviewerAnimation");		
		// Both showing and hiding run 250 ms later on a new Handler bound to the calling thread's
		// looper.
		long animationduration = 250;		
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				if (hide) {
					if (closeActionbar) {
						if (topbar != null ) {										
							topbar.hideEverything();
						}							
					}
				} else {
					if (topbar == null) {
						return;
					}
					topbar.show();					
				}
			}
		}, animationduration);
	}	
	
	@Override
	public void onClick(View v) {
		TMLog.ed(this.getClass(), "onClick");
		String tag = "";
		// Only String tags are read; any other tag leaves the empty string, which matches neither
		// branch below.
		if( v.getTag().getClass() == String.class ) 
			tag = (String) v.getTag();

		if (tag.equals("closeview")) {
			closeWebOverlay(v);
		}

		// Video close buttons carry tags starting with "closeviewvideo"; the shared movie
		// container is removed from the current page.
		if (tag.startsWith("closeviewvideo")) {
			RelativeLayout rl = getInteractiveContainer();
			if (rl != null && UIMovie.globalmoviecontainer != null) {
				try {
					rl.removeView(UIMovie.globalmoviecontainer);
				} catch (Exception e) {
					TMLog.e(this.getClass(), "Failed to stop movie", e);
				} 
			}
			// Rotation is released again only for publications allowed in both orientations.
			if (publicationsettings.getBothOrientations().equals("both"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		TMLog.ed(this.getClass(), "onTouch");
		resetThumbnailTocTimer();		
		// Returning false leaves the touch unconsumed, so other handlers still receive it.
		return false;
	}

	public void resetThumbnailTocTimer() {
		TMLog.ed(this.getClass(), "resetThumbnailTocTimer");	
		if (thumbnailhandler != null) {
			// Removing before posting restarts the countdown instead of adding a second hide.
			thumbnailhandler.removeCallbacks(rThumb);
			this.thumbnailhandler.postDelayed(rThumb, Math.round(this.properties.getScrubberTimout().doubleValue()));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		TMLog.ed(this.getClass(), "onPageScrollStateChanged");				
		// A drag resets the auto-hide timer and closes the table of contents.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			resetThumbnailTocTimer();
			if (topbar != null) {
				topbar.hideTOC();
			}				
		}
	}

	private void cleanupArticle(int article) {
		TMLog.ed(this.getClass(), "cleanupArticle");
		// Out-of-range indexes, for example -1 next to the first article, are ignored.
		if (article < articles.size() && article >= 0
				&& articles.get(article) != null) {
			ScrollView sview = getScrollView(article);
			if (sview instanceof ArticleScrollview){
				ArticleScrollview as = (ArticleScrollview)sview;
				as.cleanUp();
			}else if (sview instanceof LongpageScrollview){
				LongpageScrollview lp = (LongpageScrollview)sview;
				lp.cleanup();
			}
		}
	}
	
	private void cleanupArticlesAfterJump() {		
		// Keeps the window current-1..current+1 alive and cleans any of previous-1..previous+1
		// outside it. Example: previous 2, current 7 cleans 2, 3 and 1; previous 6, current 7
		// cleans only 5.
		if (ReaderApplication.previousArticle != ReaderApplication.currentArticle 
				&& ReaderApplication.previousArticle != ReaderApplication.currentArticle-1 
				&& ReaderApplication.previousArticle != ReaderApplication.currentArticle+1) {
			cleanupArticle(ReaderApplication.previousArticle);
		}
		
		if ((ReaderApplication.previousArticle +1) != ReaderApplication.currentArticle 
				&& (ReaderApplication.previousArticle + 1) != ReaderApplication.currentArticle -1 
				&& (ReaderApplication.previousArticle + 1) != ReaderApplication.currentArticle +1) {
			cleanupArticle(ReaderApplication.previousArticle+1);
		}
		if ((ReaderApplication.previousArticle -1) != ReaderApplication.currentArticle 
				&& (ReaderApplication.previousArticle - 1) != ReaderApplication.currentArticle -1 
				&& (ReaderApplication.previousArticle - 1) != ReaderApplication.currentArticle +1) {
			cleanupArticle(ReaderApplication.previousArticle-1);
		}		
	}

	private void scrollArticleToTop(int article) {
		TMLog.ed(this.getClass(), "removeAllExtraViewsAndTimers");
		// Returns when the index is past the end, for example article 5 with 5 articles.
		if (articles.size() <= 0 || articles.size() < (article + 1))
			return;
		ScrollView scrollview = getScrollView(article);
		if (scrollview != null) {
			if (scrollview instanceof ArticleScrollview) {
				ArticleScrollview as = (ArticleScrollview) scrollview;
				if (as != null)
					as.scrollToTop();
			} else {
				// Any scroll view that is not an ArticleScrollview is treated as a long page.
				LongpageScrollview lp = (LongpageScrollview) scrollview;
				if (lp != null)
					lp.scrollToTop();
			}
		}
	}

	public void startAutoPlay() {
		TMLog.ed(this.getClass(), "startAutoPlay");
		int article = ReaderApplication.currentArticle;
		if (article < articles.size() && article >= 0
				&& articles.get(article) != null) {
			ScrollView sview = getScrollView(article);
			if (sview instanceof ArticleScrollview) {
				ArticleScrollview as = (ArticleScrollview) sview;				
				as.runAutoPlay();
			} else if (sview instanceof LongpageScrollview) {
				LongpageScrollview lp = (LongpageScrollview) sview;
				lp.runAutoPlay();
			}
		}
	}	
	/**
	 * Softly stop de running animation without flushing all articles
	 */
	public void stopAutoPlay() {
		TMLog.ed(this.getClass(), "stopAutoPlay");
		// Errors are logged and swallowed, so onPause always continues.
		try {
			int article = ReaderApplication.currentArticle;
			if (article < articles.size() && article >= 0
					&& articles.get(article) != null) {
				ScrollView sview = getScrollView(article);
				if (sview instanceof ArticleScrollview) {
					ArticleScrollview as = (ArticleScrollview) sview;					
					as.stopAutoPlay();
				} else if (sview instanceof LongpageScrollview) {
					LongpageScrollview lp = (LongpageScrollview) sview;
					lp.stopAutoPlay();
				}
			}
		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// The pager has settled (zero pixel offset) on a different article, so this counts as an
		// article change.
		if (position != ReaderApplication.currentArticle && positionOffsetPixels == 0) {
			stopCurrentMedia();
			ReaderApplication.previousArticle = ReaderApplication.currentArticle;			
			int currentarticle = myPager.getCurrentItem(); // set the new positionvalue
			ReaderApplication.currentArticle = currentarticle;
			if (useOldScrubber) {
				scrubber.pageChanged(currentarticle);
			}
			addHistory(currentarticle + "/" + 1);
			// The article just left reopens at its first page and is scrolled back to top.
			ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);
			scrollArticleToTop(ReaderApplication.previousArticle);		
			// Both neighbours of the new article are cleaned, which includes the article just
			// left.
			cleanupArticle(ReaderApplication.currentArticle - 1);
			cleanupArticle(ReaderApplication.currentArticle + 1);
			leftArticleRendered = false;
			rightArticleRendered = false;
			topbar.showIsBookmarked();
			startAutoPlay();
			sendMessageBack("go_to_article", null);
			Analytics.trackPageView(false);
		} else {
			// Dragging toward the next article: its remembered page is rendered once so it is
			// ready as it slides in.
			if (position == ReaderApplication.currentArticle && positionOffset > 0) {
					if (!rightArticleRendered && ReaderApplication.currentArticle < articles.size() -1) {
						rightArticleRendered = true;
						int iarticle = ReaderApplication.currentArticle + 1;
						Article article = articles.get(ReaderApplication.currentArticle + 1);
						ArrayList<Page> thepages = Util.getCorrectPages(article);
						for ( int jpage = 0; jpage < thepages.size() ; jpage++) {
							// The loop only finds the index equal to the remembered page, so at
							// most one page is rendered, and only when that index is in range.
							if (jpage == ReaderApplication.articlemap.get(iarticle)) {
								int current = ReaderApplication.articlemap.get(iarticle);
								Page p = thepages.get(current);
								renderPageFromView(jpage, p, iarticle);
							}
						}
					}
			}
			else if (!leftArticleRendered) {
				if (positionOffset > 0 && ReaderApplication.currentArticle > 0) {
					leftArticleRendered = true;
					int iarticle = ReaderApplication.currentArticle -1;
					Article article = articles.get(iarticle);
					ArrayList<Page> thepages = Util.getCorrectPages(article);
					for ( int jpage = 0; jpage < thepages.size() ; jpage++) {
						if (jpage == ReaderApplication.articlemap.get(iarticle)) {
							int current = ReaderApplication.articlemap.get(iarticle);
							Page p = thepages.get(current);
							renderPageFromView(jpage, p, iarticle);
						}
					}
				} 
			}
		}
	}

	@Override
	public void onPageSelected(int page) {
		UIBackgroundMusic.pageChanged(page);
	}

	// LIFECYCLE METHODS
	@Override
	protected void onResume() {
		TMLog.ed(this.getClass(), "onResume");
		// The first resume after onCreate, or a resume without a valid publication, only notifies
		// analytics; later resumes restart autoplay.
		if (publicationsettings == null || !publicationsettings.isValidPublication() || fromCreated) {
			Analytics.onResume();
		} else {
			startAutoPlay();								
		}
		fromCreated = false;
		UIBackgroundMusic.onActivityResume();
		if (appRootView != null) appRootView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMLog.ed(this.getClass(), "onDestroy");
		TMLog.flush();
		
		if (publicationsettings != null && publicationsettings.isValidPublication()) {
		}
		
		// Resetting lets the version warning show again on a later start.
		if (VersionUtil.isShowing()) {
			VersionUtil.resetDidShow();
		}

		System.gc();
	}

	@Override
	protected void onPause() {
		TMLog.ed(this.getClass(), "onPause");
		// Playback and animations stop before the activity goes to the background.
		stopCurrentMedia();
		stopAutoPlay();
		TMLog.flush();
		Analytics.onPause();		
		UIBackgroundMusic.onActivityPause();
		if (appRootView != null) appRootView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		TMLog.ed(this.getClass(), "onStop");
		Analytics.onStop();
		TMLog.flush();
		super.onStop();
	}
	@Override
	protected void onStart() {
		TMLog.ed(this.getClass(), "onStart");
		Analytics.onStart();
		super.onStart();
	}
	// END LIFECYCLE METHODS

	@Override
	public void onBackPressed() {
		TMLog.ed(this.getClass(), "onBackPressed");		
		// Back closes the topmost layer in order: fullscreen multistate, embedded web browser, web
		// overlay, and only then the activity itself.
		if (isMultistateFullscreen) {
			if (currentFullscreenVF != null) {
				MultistateViewFlipper vf = currentFullscreenVF;
				Multistate m = (Multistate) vf.getTag(R.id.multistate);
				ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
				ImageView ivone = (ImageView) vf.findViewById(R.id.one);
				ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);	
				// Slide and view indexes are kept as tags on the flipper so it can return to the
				// same state in normal mode.
				int currentIndex = (Integer) vf.getTag(R.id.currentslide);
				int currentView = (Integer) vf.getTag(R.id.currentview);
				RelativeLayout interactiveContainter = getInteractiveContainer();
				
				vf.goToNormaleModeMultistate(TwixlReaderAndroidActivity.this, interactiveContainter,ivzero, ivone, ivtwo, currentIndex, currentView);		
			}
		} else if (EmbeddedWebviewerShown) {
			hideEmbeddedWebviewer();
		} else if (isWeboverlayShown) {
			exitWeboverlay();
		} else {
			super.onBackPressed();
		}		
	}

	public void showAlert(String message, final boolean quit) {
		TMLog.ed(this.getClass(), "showAlert");
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed without the button; the button finishes the activity
			// only when quit is true.
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (quit) {
								TwixlReaderAndroidActivity.this.finish();
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		}
	}

	public void sendMessageBack(String action, String assetPath) {
		TMLog.ed(this.getClass(), "sendMessageBack");				
		// Only a library host receives messages; the broadcast action is the package name, so the
		// host can filter on it.
		if (ReaderApplication.appType == Publication.Type.library) {
			Intent i = new Intent();
	        i.setAction(this.getApplicationContext().getPackageName());
	        TMLog.i(getClass(),"set Action: "+this.getApplicationContext().getPackageName());
	        i.putExtra("action", action);
	        if (assetPath != null) {
	        	i.putExtra("assetPath", assetPath);
	        }
	        i.putExtra("isPortrait", isPortrait);	        
	        i.putExtra("article", ReaderApplication.currentArticle);
	        // Article and page tell the host where the reader is after each event.
	        i.putExtra("page", ReaderApplication.getCurrentPagePosition());			 
	        
	        TMLog.i(getClass(), "Sending message: " + i.getExtras().toString());
			this.sendBroadcast(i);
		}
	}

  public int getTotalItems() {
    return articles.size();
  }

  public ScrollView getItemAt(int requestIndex) {

    ScrollView view = null;
    try {

      // The adapter returns the registered fragment; long pages and normal articles keep their
      // scroll views in different fields.
      Fragment fragment = adapter.getRegisteredFragment(requestIndex);

      if (fragment != null) {
        if (fragment instanceof LongpageFragment) {

          LongpageFragment longpageFragment = (LongpageFragment)fragment;
          view = longpageFragment.longpageScrollview;
        } else {
          ArticleFragment articleFragment = (ArticleFragment)fragment;
          view = articleFragment.articleScrollview;
        }

      }
    } catch (Exception e)  { }

    return view;
  }
 

	// Removes the nested movie view from the given container
	public void removePreviousMovies(RelativeLayout s) {
		TMLog.ed(this.getClass(), "removePreviousMovies");
		View v = s.findViewWithTag(UINestedMovie.nestedmovietag);
		if (v != null) {
			TextureView tv = (TextureView) v;
			// The surface texture is released before the view is removed so its buffers are freed.
			if (tv.getSurfaceTexture() != null) {
				tv.getSurfaceTexture().release();
			}
			s.removeView(v);
		}
	}	

	public void tapCheck(double x, double y) {
		TMLog.ed(this.getClass(), "tapCheck");
		Page p = getCurrentPageObject();
		
		// No current article means there is nothing to hit-test and the topbar is left alone.
		if (p == null) return;
		
		showTopbar = true;
		// Interactions are tested in a fixed order (buttons, movies, sounds, multistates) and stop
		// at the first hit.
		if (!isMultistateFullscreen && !EmbeddedWebviewerShown){
			checkForButtons(p,(int)x,(int)y);
			if(showTopbar)
				checkForMovies(x, y, p);
			if(showTopbar)
				checkForSounds(p,(int)x,(int)y);
			if(showTopbar)
				checkForMultistates((int)x,(int)y,p);
		}
		
		// The topbar toggles only when nothing was hit and no fullscreen layer is open.
		if(showTopbar && !isMultistateFullscreen && !EmbeddedWebviewerShown)
			toggleTopbar();
	}
	
	public boolean tapCheckScrollable(Scrollable s, RelativeLayout ivt, int x, int y){
		TMLog.ed(this.getClass(), "tapCheckScrollable");
		//Get info from the scrollable
		interactionTriggerAfterTap = false;
		
		// Coordinates are relative to the scrollable container, so no page offset is added.
		checkForButtonsInScrollable(s,x,y,ivt);
		if(!interactionTriggerAfterTap)//Only check for movies if buttons did not catch the tap event
			checkForMoviesInScrollable(s,x,y,ivt);
		if(!interactionTriggerAfterTap)
			checkForSoundsInScrollable(s,x,y);
		
		return interactionTriggerAfterTap;
	}
	
	private void checkForButtons(Page p,int x, int y){
		TMLog.ed(this.getClass(), "checkForActions");
		for(int j = 0; j < p.getButtons().size(); j++) {
			if(showTopbar) {
				TMButton b = p.getButtons().get(j);
				// Screen rectangle is offset plus design position times scale; example: scale 1.5,
				// offsetX 20, button x 100 gives left edge 170. Height is passed before width.
				boolean found = Util.tapAreaCheck(x,y, ReaderApplication.offsetX + b.getX()*ReaderApplication.scale, 
				        ReaderApplication.offsetY + b.getY()*ReaderApplication.scale,
						b.getH()*ReaderApplication.scale, b.getW()*ReaderApplication.scale);
				if(found) {					
					//Check if button needs to switch class
					if(!b.getNormal().equals("")) {
						RelativeLayout rl = getInteractiveContainer();
						if(rl != null) {
							UIButton ib = (UIButton)rl.findViewWithTag(b.getNormal());
							if(ib != null)
								ib.toggle();
						}
					}
					// Choice 0 is passed to each action of the button.
					doActions(b,p,0);
					showTopbar = false;  
				}
			}
		}
	}
	
	private void checkForButtonsInScrollable(Scrollable s, int x, int y, RelativeLayout rl){
		TMLog.ed(this.getClass(), "checkForActions");
		for(int j = 0; j < s.getButtons().size(); j++) {
			if(!interactionTriggerAfterTap) {
				TMButton b = s.getButtons().get(j);
				// Same rectangle as for pages, without offsets, because the scrollable's own
				// origin is the reference.
				boolean found = Util.tapAreaCheck(x,y, b.getX()*ReaderApplication.scale, b.getY()*ReaderApplication.scale,
						b.getH()*ReaderApplication.scale, b.getW()*ReaderApplication.scale);
				if(found) {					
					//Check if button needs to switch class
					if(!b.getNormal().equals("")) {
						UIButton ib = (UIButton)rl.findViewWithTag(b.getNormal());
						if(ib != null)
							ib.toggle();
					}
					doActions(b,s,0);
					interactionTriggerAfterTap = true;
				}
			}
		}
	}
	
	private void checkForSounds(Page s, int x, int y){
		TMLog.ed(this.getClass(), "checkForSounds");
		for(int j = 0; j < s.getSounds().size(); j++){
			if(showTopbar) {
				Sound scrollsound =  s.getSounds().get(j);
				boolean found = Util.tapAreaCheck(x,y, ReaderApplication.offsetX + scrollsound.getX()*ReaderApplication.scale, 
				        ReaderApplication.offsetY + scrollsound.getY()*ReaderApplication.scale,
						scrollsound.getH()*ReaderApplication.scale, scrollsound.getW()*ReaderApplication.scale);
				if(found) {
					// A hit starts the sound for this item with the same zero index as the other
					// calls.
					UISound.createAudio(TwixlReaderAndroidActivity.this,scrollsound, 0);
					showTopbar =false;					
				}
			}
		}
	}
	
	private void checkForSoundsInScrollable(Scrollable s, int x, int y){
		TMLog.ed(this.getClass(), "checkForSounds");
		for(int j = 0; j < s.getSounds().size(); j++){
			if(!interactionTriggerAfterTap) {
				Sound scrollsound =  s.getSounds().get(j);
				boolean found = Util.tapAreaCheck(x,y,scrollsound.getX() * ReaderApplication.scale, scrollsound.getY() * ReaderApplication.scale,
						scrollsound.getH() * ReaderApplication.scale, scrollsound.getW() * ReaderApplication.scale);
				if(found) {
					UISound.createAudio(TwixlReaderAndroidActivity.this,scrollsound, 0);
					interactionTriggerAfterTap = true;					
				}
			}
		}
	}
	
	private void checkForMovies(double x, double y, Page p){
		ArrayList<Movie> movies = p.getMovies();
		for (Movie m : movies) {
			if(showTopbar) {
				double moviex = m.getX();
				double moviey = m.getY();
				double moview = m.getW();
				double movieh = m.getH();
				boolean found = Util.tapAreaCheck(x,y, ReaderApplication.offsetX + moviex * ReaderApplication.scale, ReaderApplication.offsetY + moviey * ReaderApplication.scale,
						movieh * ReaderApplication.scale, moview * ReaderApplication.scale);
				if(found) {
					//Check how we need to visualize the movie
					showTopbar = false;
					// Fullscreen movies open their own player; others play inline in the current
					// page's interactive container.
					if(m.isPlayFullscreen()){
						UIMovie uimovie = new UIMovie();
						uimovie.createFullscreenMovie(TwixlReaderAndroidActivity.this, m);
					} else {						
						UIMovie mUIMovie = new UIMovie();
						mUIMovie.createMovie(TwixlReaderAndroidActivity.this, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, getInteractiveContainer(), 0, 0);
					}
					// The library host is told which asset was opened.
					sendMessageBack("assetLoad", m.getUrl());
				}
			}
		}
	}
	
	private void checkForMoviesInScrollable(Scrollable s, int x, int y, RelativeLayout rl){
		TMLog.ed(this.getClass(), "checkForMovies");
		for (int j = 0; j < s.getMovies().size();j++) {
			if (!interactionTriggerAfterTap) {
				Movie m = s.getMovies().get(j);
				boolean found = Util.tapAreaCheck(x,y, m.getX()*ReaderApplication.scale, m.getY()*ReaderApplication.scale,
						m.getH()*ReaderApplication.scale, m.getW()*ReaderApplication.scale);
				
				if(found) {
					//Check how we need to visualize the movie
					if(m.isPlayFullscreen()){
						UIMovie uimovie = new UIMovie();
						uimovie.createFullscreenMovie(TwixlReaderAndroidActivity.this, m);
					} else {						
						// An inline movie spot is marked by a placeholder tagged "Placeholder"
						// plus the movie id; without one the tap is dropped.
						RelativeLayout newMovie = ((RelativeLayout)rl.findViewWithTag("Placeholder"+m.getId()));
						if (newMovie == null) {
							return;
						}
						//In case a new tap is given on the same movie, do nothing, in other case we are facing another movie
						if (m.getId() != UINestedMovie.currentMovie.getId()) {
						
							//Put a placeholder back for the previous movie, if one exists
							TextureView t = (TextureView) rl.findViewWithTag(UINestedMovie.nestedmovietag);
							if (UINestedMovie.currentMovie!= null) {
								if (UINestedMovie.currentMovie.getId() != -1) {
									if(t != null){

										RelativeLayout placeholder = new RelativeLayout(TwixlReaderAndroidActivity.this);
										placeholder.setTag("Placeholder"+UINestedMovie.currentMovie.getId());
										rl.addView(placeholder, t.getLayoutParams());	
									}
								}
							}
							//Init new UINestedMovie object
							UINestedMovie uimovie = new UINestedMovie();				
							// One texture view is reused across movies; it is created only the
							// first time.
							if (t == null) {
								t = uimovie.createdScaleableMovie(TwixlReaderAndroidActivity.this,m, UINestedMovie.MovieLayoutType.SCROLLABLE,0,0);
							}
							UINestedMovie.currentMovie = m;						
							
							//Here we could possibly let it play in full screen
							if(m.isPlayFullscreen()){
								RelativeLayout interactiveContainter = getInteractiveContainer();
								fullscreenMovieLayout = new UIMovie().createMovie(TwixlReaderAndroidActivity.this, m, UIMovie.MovieLayoutType.SCROLLABLE, 0, 0, interactiveContainter,0,0);	
								interactionTriggerAfterTap = true;
								return;
							} else {
								//Use existing TextureView when scrolling between movies, continuous playing
								t.setLayoutParams(newMovie.getLayoutParams());
								rl.removeView(t);
								rl.addView(t);
								
								//Show controls
								UINestedMovie.videocontrols = uimovie.initMovieControls(TwixlReaderAndroidActivity.this,m,s);
								UINestedMovie.videocontrols.bringToFront();
								addMovieControlsToContainer(UINestedMovie.videocontrols, rl, m, (RelativeLayout.LayoutParams)newMovie.getLayoutParams());
							}
						}
						//Auto start showing the control bar and restart the timer to hide it
						startControlsTimer();
						interactionTriggerAfterTap = true;
					}
				}
			}	
		}
	}
	
	private void checkForMultistates(double x, double y, Page p){
		TMLog.ed(this.getClass(), "checkForMultistates");
		ArrayList<Multistate> multistates= p.getMultistates();
		for (Multistate m : multistates) {
			if (showTopbar) {
				RelativeLayout rl = getInteractiveContainer();
				if (rl != null) {
					MultistateViewFlipper vf = (MultistateViewFlipper) rl.findViewById(m.getId());
					if (vf != null) {
						// The tap is converted to flipper-local coordinates; example: x 500,
						// offsetX 96, m.x 100, scale 2 gives 204. The flipper's return value
						// decides whether the tap was used.
						showTopbar = !vf.tapCheck((int) (x - ReaderApplication.offsetX - m.getX()* ReaderApplication.scale),(int) (y- ReaderApplication.offsetY - m.getY() * ReaderApplication.scale));					
					}
				}
			}
		}
	}
	
	private void startControlsTimer(){
		TMLog.ed(this.getClass(), "startControlsTimer");
		if (UINestedMovie.videocontrols != null) {
			TMLog.d(getClass(),"Show movie indicator bar");
			UINestedMovie.videocontrols.setVisibility(View.VISIBLE);
			// Cancel then start restarts the countdown from the beginning.
			UINestedMovie.timer.cancel();
			UINestedMovie.timer.start();					
		}
	}

	public void addMovieControlsToContainer(RelativeLayout ctrlLayout, RelativeLayout s, Movie movie, RelativeLayout.LayoutParams lpnested){
		TMLog.ed(this.getClass(), "addMovieControlstoContainer");

		// A view can have only one parent, so the controls are detached before being added again.
		if(ctrlLayout.getParent() != null)
			((ViewGroup)ctrlLayout.getParent()).removeView(ctrlLayout);
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(lpnested.width, UINestedMovie.MOVIE_CONTROLS_HEIGHT);
		int heightDiff = movie.getScaledH() - UINestedMovie.MOVIE_CONTROLS_HEIGHT;
		// Places the bar at the movie's bottom edge; example: top 200, scaled height 300, bar 50
		// gives top margin 450.
		newParams.setMargins(lpnested.leftMargin, lpnested.topMargin + heightDiff, lpnested.rightMargin, lpnested.bottomMargin);
		s.addView(ctrlLayout, newParams);
	}
	
	/**
	 * Does the link from a specific article to a specific page and keeps track
	 * of previous pages/articles in the history.
	 * 
	 * @param article
	 * @param page
	 * @param addToHistory
	 */
	public void doArticleAndPageLink(int article, int page, boolean addToHistory) {
    TMLog.ed(this.getClass(), "doArticleAndPageLink");
    try {
		stopCurrentMedia();
      // Page is 1-based and values below 1 mean the first page; example: page 3 gives index 2,
      // page -1 gives 0.
      int toPage = (page < 1) ? 0 : page - 1;

      // The target page is stored before the jump so the fragment opens there when it is created.
      ReaderApplication.articlemap.put(article, toPage);
      if (addToHistory)	addHistory(article + "/" + (toPage + 1));

      if (article != ReaderApplication.currentArticle) {

        ScrollView t = getScrollView(ReaderApplication.currentArticle);
        // The current scroll view's grandparent is taken as the pager; a missing scroll view
        // throws here and is only logged.
        ViewPager vp = (ViewPager) t.getParent().getParent();

        if (vp != null) {

          ReaderApplication.previousArticle = ReaderApplication.currentArticle;
          ReaderApplication.currentArticle = article;
          ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);

          int iarticle = ReaderApplication.currentArticle;
          Article articleObject = articles.get(iarticle);

          // An existing fragment is rendered right away; otherwise the adapter is told which
          // article and page to open when it creates the fragment.
          if (adapter.getRegisteredFragment(iarticle) != null)
				{
            t = getScrollView(ReaderApplication.currentArticle);

            if (t instanceof LongpageScrollview)
            {

              LongpageScrollview lpview = (LongpageScrollview) t;
              lpview.render();
              lpview.runAutoPlay();

            } else if (t instanceof ArticleScrollview)
            {

              ArticleScrollview view = (ArticleScrollview) t; // view for full
              // width
              view.renderPage(toPage, null);
              view.movetoPage(toPage);
              view.runAutoPlay();
            }

          }
          else {
              adapter.initialArticleName = articleObject.getName();
              adapter.initialPageIdx = toPage;
          }

			// The jump is not animated, so intermediate articles are not scrolled through.
			vp.setCurrentItem(article, false);

          // Distant articles are released once the new position is set.
          cleanupArticlesAfterJump();

          // clear the rightdisplay/leftdisplayed bools
          rightArticleRendered = false;
          leftArticleRendered = false;
        }
      }
      else {

        // Within the same article only normal articles move to a page; long pages are left as they
        // are.
        ScrollView sv = getScrollView(article);
        if (sv instanceof ArticleScrollview) {

          ArticleScrollview as = (ArticleScrollview) sv;
          as.gotoPage(toPage);
        }
      }

    }	catch (Exception e) {
		TMLog.e(this.getClass(), e);
	}
	}
	
	public void checkForTpPagelink(String stringUrl) {
		TMLog.ed(this.getClass(), "checkForTpPagelink");	
		Uri pageUri = Uri.parse(stringUrl);
		if (pageUri.getScheme().equalsIgnoreCase("navto")) {
			stringUrl = "tp-pagelink://" + pageUri.getHost();
			if (pageUri.getFragment() != null && StringUtil.isInteger(pageUri.getFragment())) {
				stringUrl += "/"+(Integer.parseInt(pageUri.getFragment()) + 1);
			}
		}
		
		String[] artpage = stringUrl.split("://");	
		if (artpage.length >= 2) {
			String[] pagelinkParts = artpage[1].split("/");
			boolean articleExists = false;
			int newArticle = 0;
			final boolean isHorizontalOnly = publicationsettings.isHorizontalOnly();
			if (pagelinkParts.length >= 1) {
				// The article name is slugged and compared to each slugged article name, ignoring
				// case.
				pagelinkParts[0] = StringUtil.slug(pagelinkParts[0]);
				for (int index = 0; index < articles.size(); index++) {
					Article art = articles.get(index);
					if (isHorizontalOnly) {
						String articleName = pagelinkParts[0];
						int pageNumber = 1;
						if (pagelinkParts.length >1 && StringUtil.isInteger(pagelinkParts[1]))
							pageNumber = Integer.parseInt(pagelinkParts[1]);
						// Horizontal-only publications split pages into articles named
						// name_(page+1000); example: intro page 3 matches intro_1003, and the jump
						// then goes to its first page.
						String newpagename = articleName+"_"+(pageNumber + 1000);
						if (StringUtil.slug(art.getName()).equalsIgnoreCase(newpagename)) {
							articleExists = true;
							newArticle = index;
							break;
						}						
					} else if (StringUtil.slug(art.getName()).equalsIgnoreCase(pagelinkParts[0])) {
						articleExists = true;
						newArticle = index;
						break;
					}					
				}
				// An unknown article shows a toast with the link and goes nowhere.
				if (!articleExists) {
					Toast.makeText(this,getResources().getString(R.string.NonExistingArticle)+ stringUrl, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// A link with only an article name opens that article's first page.
			if (pagelinkParts.length == 1) // only artikelnaam
			{
				doArticleAndPageLink(newArticle, -1, true);
			}
			// Links whose second part is not an integer, or that have more than two parts, lead to
			// no navigation.
			if (pagelinkParts.length == 2 && StringUtil.isInteger(pagelinkParts[1])) {
				doArticleAndPageLink(newArticle,isHorizontalOnly ? 0: Integer.parseInt(pagelinkParts[1]), true);
			}
		}
	}


	public void doWeblink(String url) {
		TMLog.ed(this.getClass(), "doWeblink");
		// Each web link is tracked before it is handled.
		Analytics.trackPageView(false, new String[]{"weblink", url});
				
        try {            
		if (url.endsWith(".pdf")) {	
			// PDF links are handed to the PDF handler with spaces encoded.
			PdfUtil.handlePdf(this, url.replace(" ", "%20"));		
		} else {
			// The URL is rewritten for web view use before the scheme checks below.
			url = TMFile.getWebviewUrl(url);
			if (url.startsWith("mailto:")) {
				ActivityLauncher.launchMail(this, url);
			} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
				ActivityLauncher.launchCall(this, url);
			} else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
				ActivityLauncher.launchBrowser(this, url);
			} else if (TpLinkUtil.tpLinkDetect(this, url)) {
			    TMLog.w(this.getClass(), "Special tp link detected : " + url);
			}	
			else {

				// Open Facebook app if its installed, else open Facebook in webview
				try {
                    Uri uri = Uri.parse(url);
                    // fb and facebook links open an external app; if parsing or launching throws,
                    // the link falls through to the embedded browser.
                    if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return;
                    }
                } catch (Exception e) {
                    TMLog.e(this.getClass(), e);
                }

				// check if there is a network needed
				if (connectionNeededUrl(url)) {
					if (!Util.hasNetworkConnection(this)) {
						showNoConnectionDialog();
						return;
					}
				}

				if (topbar != null)
					topbar.hideEverything();

				mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(this).inflate(R.layout.embedded_webview, null);
				mEmbeddedWebview.attendWebviewer(this, url);	
				// The embedded browser covers the full stored screen size and is brought in front
				// of the pager.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)ReaderApplication.width, (int)ReaderApplication.height);
				root.addView(mEmbeddedWebview, lp);
				root.bringChildToFront(mEmbeddedWebview);
				EmbeddedWebviewerShown = true;
				// Autoplay stops while the browser is open; hideEmbeddedWebviewer starts it again.
				stopAutoPlay();
			}
		}
        } catch (Exception e) {
        	// Any failure is logged and shown as a generic web view error toast.
        	TMLog.e(this.getClass(), "Failed to load URL: " + url, e);
            Toast.makeText(this,getResources().getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
        }
	}

	public void goBack() {
		TMLog.ed(this.getClass(), "goBack");	
		if (!previousVisitUrl.equals("")) {
			String[] parts = previousVisitUrl.split("/");
			// The stored page is 1-based and goes straight to doArticleAndPageLink without a new
			// history entry. Example: history [0/1, 3/1, 5/2] jumps to article 3 page 1, leaves
			// [0/1, 3/1] and sets the previous entry to "0/1".
			doArticleAndPageLink(Integer.parseInt(parts[0]),	Integer.parseInt(parts[1]),false);
			history.remove(history.size() - 1);

			if (history.size() > 1) {
				previousVisitUrl = history.get(history.size() - 2);
			} else {
				previousVisitUrl = "";
			}
		}
	}

	public void addHistory(String strUrl) {
		TMLog.ed(this.getClass(), "addHistory:");		
    // The current newest entry becomes the previous one before the new entry is added; duplicates
    // are kept.
    if (history.size() > 0) { previousVisitUrl = history.get(history.size() - 1);	}

		history.add(strUrl);
	}

	public RelativeLayout getInteractiveContainer() {
		TMLog.ed(this.getClass(), "getInteractiveContainter");

    // Long pages have a single interactive container; normal articles return the one for their
    // current page; null when the fragment is absent.
    ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);

    RelativeLayout layout;
    if (scrollview == null)
      layout = null;
    else if (scrollview instanceof LongpageScrollview) {
      LongpageScrollview lp = (LongpageScrollview) scrollview;
      layout = lp.interactiveContainer;
    } else {
      ArticleScrollview as = (ArticleScrollview) scrollview;
      layout = as.getCurrentInteractiveContainer();
    }

    return layout;
  }

	public void setDimensions(int w, int h) {
		// Only stored here; calculateScaleAndOffset must run afterwards for the new size to take
		// effect.
		xmlWidth = w;
		xmlHeight = h;
	}
	
	public void calculateScaleAndOffset(){
		TMLog.ed(this.getClass(), "calcuteScaleAndOffset");
		// Scale comes first because both offset methods multiply by it.
		calculateScale();
		if(isPortrait)
			calculateOffSetPortrait();
		else
			calculateOffSetLandscape();			
	}

	private void calculateScale() {
		TMLog.ed(this.getClass(), "calculateScale");
		boolean showStatusBar = false;
		if (publicationsettings != null)
			showStatusBar = publicationsettings.isShowStatusBar();
		
		if (isPortrait) {

			// In portrait the XML is used rotated: screen width is matched to xmlHeight and screen
			// height to xmlWidth minus the correction, and the smaller ratio keeps the whole page
			// visible. Example: 1024x768 XML on a 768x1024 screen gives 1.0.
			double hpScale = ReaderApplication.width / (double) xmlHeight;

			int profileXmlHeight = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
			double vpBS = ReaderApplication.height/ (double) profileXmlHeight;

			ReaderApplication.scale = Math.min(vpBS, hpScale);
		} else {
			// Landscape iPad XML scales by height only, minus 20 design units when the status bar
			// is shown.
			if (isiPadXml(xmlWidth, xmlHeight)) {
				if (showStatusBar)
					ReaderApplication.scale = ReaderApplication.height/ (double) (xmlHeight-IPAD_STATUSBAR_HEIGHT);
				else
					ReaderApplication.scale = ReaderApplication.height/ (double) xmlHeight;
			} else {
				// Handle vertical problem. If a view displays the status bar the contentheight is not covering the full height
				double vpBS = ReaderApplication.height / (double) (xmlHeight - getSystemBarHeight());

				double hpScale = ReaderApplication.width / (double) xmlWidth;

				ReaderApplication.scale = Math.min(vpBS, hpScale);
			}
		}
	}	

	/**
	 * Returns the screen width
	 * 
	 * @return
	 */
	public int getScreenWidth() {
		TMLog.ed(this.getClass(), "getScreenWidth");
		int width = 0;
		Display display = getDefaultDisplay();
		// API 17+ reads real metrics including system bars; older versions try a reflective raw
		// width, then fall back to getSize.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			//new pleasant way to get real metrics
		    DisplayMetrics realMetrics = new DisplayMetrics();
		    display.getRealMetrics(realMetrics);
		    width = realMetrics.widthPixels;
		}
		else{
			//reflection for this weird in-between time
		    try {
			    Method mGetRawW = Display.class.getMethod("getRawWidth");
		        width = (Integer) mGetRawW.invoke(display);	        
		    } catch (Exception e) {
		        //this may not be 100% accurate, but it's all we've got
		    	Point size = new Point();
		    	getDefaultDisplay().getSize(size);

				width = size.x;
				TMLog.e(this.getClass(), "Failed to get display width, try with backup value " + width, e);
		    }
		}
		return width;
	}
	
	/**
	 * Returns the screen height
	 * 
	 * @return
	 */
	public int getScreenHeight() {
		TMLog.ed(this.getClass(), "getScreenHeight");
		int height = 0;
		Display display = getDefaultDisplay();
		// Same three-step approach as getScreenWidth, for height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			//new pleasant way to get real metrics
		    DisplayMetrics realMetrics = new DisplayMetrics();
		    display.getRealMetrics(realMetrics);
		    height = realMetrics.heightPixels;
		}
		else{
			//reflection for this weird in-between time
		    try {
			    Method mGetRawH = Display.class.getMethod("getRawHeight");
		        height = (Integer) mGetRawH.invoke(display);	        
		    } catch (Exception e) {
		        //this may not be 100% accurate, but it's all we've got
		    	Point size = new Point();
		    	getDefaultDisplay().getSize(size);
		    	height = size.y;
				TMLog.e(this.getClass(), "Failed to get display height, try with backup value " + height, e);
		    }
		}
		return height;
	}

	/**
	 * Return the bottom and top bar system bar heights.
	 * 
	 * @return
	 */
	private int getSystemBarHeight() {
		TMLog.ed(this.getClass(), "getSystemBarHeight");
		
		int contentHeight = getContentHeight();

		int screenHeight = getScreenHeight();

		TMLog.d(getClass(),"Systembar height : " + screenHeight + " - "+contentHeight + " = "+(screenHeight - contentHeight));
		// Real height minus usable height; example: 1920 minus 1794 gives 126 pixels of system
		// bars.
		return screenHeight - contentHeight;
	}
	
	private Display getDefaultDisplay() {
		TMLog.ed(this.getClass(), "getDisplay");
		// The display is reached through the application context's window service, not this
		// activity.
		WindowManager wm =(WindowManager) ReaderApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}	

	public int getContentHeight() {
		TMLog.ed(this.getClass(), "getContentHeight");
		int contentheight = 0;
		try {
			Display display = getDefaultDisplay();

			DisplayMetrics displaymetrics = new DisplayMetrics();
			display.getMetrics(displaymetrics);
			// Usable height excluding decorations; 0 if reading the display fails.
			contentheight = displaymetrics.heightPixels;
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Failed to get content height", e);
		}
		return contentheight;
	}

	public int getXmlCorrection(int width,int height) {
		TMLog.ed(this.getClass(), "getXmlCorrection");
		// 48 is the default, used whenever the XML type is unknown; phone or iPad XML gives 0, and
		// the 2560x1600 type gives 96.
		int xmlCorrection = 48;
		PublicationUtil.XmlTypes publicationType = PublicationUtil.getPublicationXmlType();
		if (publicationType != null) {
			boolean phoneXml = PublicationUtil.getPublicationXmlType().isPhone();
			boolean isiPadXml = isiPadXml(width, height);
			if (!phoneXml && !isiPadXml) {
				if (publicationType.getName().equalsIgnoreCase("2560x1600")) {
					xmlCorrection = 96;
				}
			} else {
				xmlCorrection = 0;
			}
		}
		return xmlCorrection;
	}

	private boolean isiPadXml(int width, int height) {
		// Matches 1024x768 and 1024x748 only.
		return (width == 1024 && (height == 768 || height == 748) );
	}

	private void calculateOffSetLandscape() {
		TMLog.ed(this.getClass(), "calculateOffSetLandscape");
		// Horizontal slack split evenly; example: screen 1920, scale 1.35, xmlWidth 1280 gives
		// 1920 - 1728 = 192, so offsetX 96. Negative slack is clamped to 0.
		double deltaw = ReaderApplication.width - (ReaderApplication.scale * (double) xmlWidth);
		int xmlCorrection = getXmlCorrection(xmlWidth, xmlHeight);
		int realXmlHeight = xmlHeight - xmlCorrection;
		// The vertical offset uses the corrected design height and is 0 when the screen height
		// equals it exactly.
		if (ReaderApplication.height != realXmlHeight) {
			double deltah = ReaderApplication.height- (ReaderApplication.scale * (double) realXmlHeight);
			if (deltah < 0)
				deltah = 0;
			ReaderApplication.offsetY = deltah / 2;
		} else {
			ReaderApplication.offsetY = 0;
		}

		if (deltaw < 0)
			deltaw = 0;
		ReaderApplication.offsetX = (deltaw / 2);
	}

	private void calculateOffSetPortrait() {
		TMLog.ed(this.getClass(), "calculateOffSetPortrait");
		boolean showStatusBar = false;
		try {
			showStatusBar = publicationsettings.isShowStatusBar();
		} catch (Exception e) {
			TMLog.e(this.getClass(), "Failed to get isShowStatusBar", e);
		}
		double deltaw = 0;
		double deltah = 0;
		int newHeight = 0;
		boolean isiPadXml = isiPadXml(xmlWidth, xmlHeight);
		// The portrait design height is xmlWidth because the XML is used rotated, less the status
		// bar or XML correction.
		if (isiPadXml) {
			if (showStatusBar)
				newHeight = xmlWidth - IPAD_STATUSBAR_HEIGHT;
			else
				newHeight = xmlWidth;
		} else {
			int xmlCorrection = getXmlCorrection(xmlWidth, xmlHeight);
			newHeight = xmlWidth - xmlCorrection;
		}

		if (ReaderApplication.height != newHeight) {
			deltah = ReaderApplication.height - (ReaderApplication.scale * (double) newHeight);
		} else {
			// The content may cover the full device height
			if (ReaderApplication.height == xmlHeight) {
				if (ReaderApplication.scale == 1) {
					deltah = 0;
				} else {
					deltah = ReaderApplication.height - (ReaderApplication.scale * (double) newHeight);
				}
			} else {
				deltah = 0;
			}
		}

		// Portrait design width is xmlHeight; negative slack is clamped to 0 and halved for
		// centring.
		deltaw = ReaderApplication.width - (ReaderApplication.scale * (double) xmlHeight);
		if (deltaw < 0)
			deltaw = 0;
		ReaderApplication.offsetX = deltaw / 2;
		if (deltah < 0)
			deltah = 0;
		ReaderApplication.offsetY = deltah / 2;
	}

	/*
   * Stops the currently playing movies and sounds
   */
  public void stopCurrentMedia() {
    TMLog.ed(this.getClass(), "stopCurrentMedia");

    if (UIMovie.timer != null)  UIMovie.timer.cancel();

		//Remove MediaPlayer
    UIMovie.pauseMovie(false); // nested movies hard stop
    UIMovie.currentMovie = new Movie();
	UIMovie.ctlr = null;
		UIMovie.movieCleanup();

    if (UISound.audiostream != null) {
		UISound.audiostream.release();

		// A fresh player replaces the released one, so later code finds a non-null player in its
		// initial state.
		UISound.audiostream = new MediaPlayer();
      UISound.mSound = null;
    }
    // Also stop nested movie if one is playing
    if (UINestedMovie.mTvMovie != null) {
      if (UINestedMovie.timer != null) UINestedMovie.timer.cancel();

			UINestedMovie.currentMovie = new Movie();

      UINestedMovie.mTvMovie = null;
    }
  }


  public ScrollView getScrollView(int iarticle) {
    TMLog.ed(this.getClass(), "getScrollView");

    // Null until the article's fragment has been created by the adapter.
    return getItemAt(iarticle);
  }

  /**
   * ScreenWidth from the device Offset is the margins of black area left and
   * right of the article based on scale margin_x Delta distance between x
   * position and screenwidth * scale
   */
  public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w,
                                                      int h, boolean relative) {
    TMLog.ed(this.getClass(), "getRelativeParam");

    RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);

    // x always gets offsetX added and is rounded; y gets offsetY only when relative is true;
    // example: offsetX 96.4, x 10 gives left margin 106.
    if (!relative)
      lpvf.setMargins((int) Math.round(ReaderApplication.offsetX + x),
          (int) (ReaderApplication.height * 0 + y), 0, 0);
    else
      lpvf.setMargins((int) Math.round(ReaderApplication.offsetX + x),
          (int) Math.round(ReaderApplication.height * 0
              + (ReaderApplication.offsetY + y)), 0, 0);
    return lpvf;
  }

  public boolean connectionNeededUrl(String newUrl) {
    // Anything starting with "http", https included, or containing the widget package name needs a
    // connection.
    return (newUrl.startsWith("http") || newUrl.contains("com.allalin.widget"));
  }

  public void showNoConnectionDialog() {
    TMLog.ed(this.getClass(), "showNoConnectionDialog");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Ok only closes the dialog; nothing else happens.
    builder.setMessage(R.string.nointernetconnectionfound).setCancelable(
        false).setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public void closeWebOverlay(View v) {
    TMLog.ed(this.getClass(), "closeWebOverlay");
    // v sits inside an overlay whose parent holds the web overlay; the first UIWeboverlay child
    // found there is cleaned up, then v's parent is removed.
    RelativeLayout rl = (RelativeLayout) v.getParent().getParent();
    if (rl != null) {
      for (int i = 0; i < rl.getChildCount(); i++) {
        View childView = rl.getChildAt(i);
        if (childView instanceof UIWeboverlay) {
          UIWeboverlay ts = (UIWeboverlay) childView;
          ts.cleanup();
          break;
        }
      }
      rl.removeView(((View) v.getParent()));
    }

    isWeboverlayShown = false;
    // Restores free rotation for two-orientation publications and restarts autoplay as the overlay
    // closes.
    if (publicationsettings.getBothOrientations().equals("both"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

    startAutoPlay();

  }

  public void exitWeboverlay() {
    TMLog.ed(this.getClass(), "exitFullscreen");
    // Uses the stored overlay instance; both flags and autoplay mirror closeWebOverlay.
    mWeboverlay.hide();
    isWeboverlayShown = false;
    if (publicationsettings.getBothOrientations().equals("both"))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    startAutoPlay();
  }

  public void hideEmbeddedWebviewer() {
    TMLog.ed(this.getClass(), "hide");
    // Clears the flag so back presses and taps behave normally again.
    mEmbeddedWebview.hide();
    EmbeddedWebviewerShown = false;
    startAutoPlay();
  }
  
	public void doActions(TMButton b, Object art, int choice) {
		TMLog.ed(UIButton.class, "doActions");
		// A null button is logged and ignored.
		if (b == null) {
			TMLog.ed(UIButton.class, "doActions - b null");
			return;
		}

		List<Action> actions = b.getActions();
		// Each action gets a new UIAction in list order, with the page or scrollable as context
		// and the same choice index; nothing is kept from it.
		for (Action a : actions) {
			new UIAction(this, a, art, choice);
		}
	}

}
