package com.allalin.androidreader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Vertical pager for one article: each page is a full-screen slot stacked in a RelativeLayout, and
 * the scroll offset of page i is always i * itemHeight. Only the active page and its direct
 * neighbours are kept rendered; other pages are reset to free memory.
 */
public class ArticleScrollview extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener, TwixlPageChangedListener
{
	private int SWIPE_PAGE_ON_FACTOR = 15;
	private GestureDetector gestureDetector;
	private int maxItem = 0;
	private int activeItem = 0;
	private int previousActiveItem = 0;
	private float prevScrollY = 0;
	private boolean start = true;
	private int itemHeight = 0;
	private boolean busyScrolling;
	private boolean mScrollEnabled;
	public String DEFAULT_PAGE_TYPE = "default";
	private TwixlReaderAndroidActivity activity;
	TwixlPageChangedListener pageChangedListener;
	private ArrayList<PageImageView> pageImageViews = new ArrayList<PageImageView>();
	private ArrayList<ImageView> pageThumbImageViews = new ArrayList<ImageView>();
	private ArrayList<PageInteractiveContent> pageInteractiveContents = new ArrayList<PageInteractiveContent>();
	private ArrayList<Page> articlePages = new ArrayList<Page>();
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private int articleIndex;
	private boolean previousPageRendered = false;
	private boolean nextPageRendered = false;

	private int desiredScrollY = -1;
	private RelativeLayout pagesContainerLayout;

	/**
	 * Constructor : set attributes and build the page views
	 */
    public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleIndex, ArrayList<Page> articlePages, double itemHeight, boolean scrollEnabled) 
	{
		super(activity);
		this.setVerticalFadingEdgeEnabled(false);
		this.setFadingEdgeLength(0);
		this.setSmoothScrollingEnabled(true);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.maxItem = articlePages.size();
		this.itemHeight = (int)itemHeight;
		this.gestureDetector = new GestureDetector(activity, this);
		this.setOnTouchListener(this);
		// With one page or none, paging is always enabled, whatever scrollEnabled says.
		if(articlePages.size() > 1) {
	        this.mScrollEnabled = scrollEnabled;

		} else {
			mScrollEnabled =true;
		}
		
		this.activity = activity;
		this.articlePages = articlePages;
		this.articleIndex = articleIndex;
		// The view is its own page change listener unless one is set later; onPageChanged then
		// drives history, rendering and cleanup.
		this.setPageChangedListener(this);
				
		init();
	}

	/**
	 * init the scrollview data
	 */
	public void init()
	{
		    TMLog.ed(this.getClass(), "init");

            int width = (int) ReaderApplication.width;
			int height = (int) ReaderApplication.height;

			this.setTag(articleIndex);

		 pagesContainerLayout =new RelativeLayout(activity);
			// The container is tall enough for all pages at full screen height. Page slots are
			// laid out with the full width and height, while the image views are inset by the
			// offsets.
			pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(width, (articlePages.size() *  height)));
			pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1));

            // These two ids start both BELOW chains. No view carries them, so the first page and
            // its content layer sit at the top.
            int previousPageViewId = ViewUtil.getNextViewId();
            int previousContentId  = ViewUtil.getNextViewId();

            for(int i = 0; i < articlePages.size(); i++) {

                ImageView pageThumbImageView = new ImageView(activity);
                pageThumbImageView.setBackgroundColor(Util.getColorFromStringWithOpacity(ReaderApplication.readeractivity.properties.getScrollerBackground(), 1));

                PageImageView pageImageView = new PageImageView(activity ,articlePages.get(i));
                pageImageView.setLayerType(PageImageView.LAYER_TYPE_NONE, null);

                int pageImageViewId = ViewUtil.getNextViewId();
                int pageInteractiveId = ViewUtil.getNextViewId();

                    pageImageView.setId(pageImageViewId);
                pageImageView.setTag(i);

                int offsetX = (int) Math.round(ReaderApplication.offsetX);
                int offsetY = (int) Math.round(ReaderApplication.offsetY);

                // Position below the previous page
                RelativeLayout.LayoutParams pageImageLayoutParams = new RelativeLayout.LayoutParams((width - offsetX*2), (height - offsetY*2));

                pageImageLayoutParams.addRule(RelativeLayout.BELOW, previousPageViewId);
                pageImageLayoutParams.setMargins(offsetX, offsetY, offsetX, offsetY);
                pageImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                pageThumbImageViews.add(pageThumbImageView);

                pageThumbImageView.setLayoutParams(pageImageLayoutParams);
                // The thumbnail and the full page image share the same layout params, and the
                // thumbnail is added first, so the page image draws over it.
                pagesContainerLayout.addView(pageThumbImageView, pageImageLayoutParams);


                pageImageViews.add(pageImageView);
                pageImageView.setLayoutParams(pageImageLayoutParams);
                pagesContainerLayout.addView(pageImageView, pageImageLayoutParams);

                // Add the interactive content layer for the page
                PageInteractiveContent pageInteractiveContent = new PageInteractiveContent(activity, articlePages.get(i), articleIndex, i);

                pageInteractiveContent.setId(pageInteractiveId);

                pageInteractiveContent.setTag(DEFAULT_PAGE_TYPE);

                pageInteractiveContents.add(pageInteractiveContent);

                // The interactive layer fills the whole slot with no margins. It is added last, so
                // it sits above both images and gets touches first.
                RelativeLayout.LayoutParams pageInteractiveLayoutParams = new RelativeLayout.LayoutParams(width, height);

                pageInteractiveLayoutParams.addRule(RelativeLayout.BELOW, previousContentId);

                pageInteractiveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                pageInteractiveContent.setLayoutParams(pageInteractiveLayoutParams);

                pagesContainerLayout.addView(pageInteractiveContent, pageInteractiveLayoutParams);

                // Each page's views anchor the next page's views, which stacks the pages
                // vertically in list order.
                previousPageViewId = pageImageViewId;
                previousContentId  = pageInteractiveId;
            }

			this.addView(pagesContainerLayout);

	}

    @Override
    public void onPageChanged(int position) {
        TMLog.ed(this.getClass(), "onPageChanged");
        activity.stopCurrentMedia();
	    activity.startAutoPlay();
        activity.addHistory(articleIndex + "/" + (position + 1));
        renderPage(position, null);
        cleanUp(position -1);
        cleanUp(position + 1);
        nextPageRendered = false;
        previousPageRendered = false;
	    ReaderApplication.readeractivity.sendMessageBack("go_to_page", null);
	    Analytics.trackPageView(true);
    }

    public RelativeLayout  getCurrentInteractiveContainer() {
        // This assumes activeItem is a valid index; there is no bounds check here, unlike
        // renderPage.
        return pageInteractiveContents.get(activeItem);
    }

    public void renderPage(int position, PageImageView.ArticleLoadingListener articleLoadingListener)
    {
        TMLog.ed(this.getClass(), "renderPage");
        // Indices out of range are ignored, so callers may pass activeItem - 1 or activeItem + 1
        // at the ends.
        if (0 <= position && position < pageImageViews.size()) {

            PageImageView pageImageView = pageImageViews.get(position);
            if (pageImageView != null && !pageImageView.isImageLoaded()) {
                Page page = articlePages.get(position);
		        // For PDF pages, a JPEG thumbnail is shown underneath while the full page renders,
		        // if that file exists locally. The page number must parse as an int, or parseInt
		        // throws.
		        if(page.getFull().endsWith(".pdf")) {
                    int pageNumberInt = Integer.parseInt(page.getNumber());

			        File assetOnSd = FileLocator.getPathForUrl(page.getFull().replace("_full.pdf", "_thumb" + pageNumberInt + ".jpg"), ReaderApplication.readeractivity, 1, 1, 1, false);
                    if(assetOnSd.exists()) {
				        Bitmap myBitmap = BitmapFactory.decodeFile(assetOnSd.getAbsolutePath());
				        ImageView iv = pageThumbImageViews.get(position);
				        iv.setImageBitmap(myBitmap);
			        }
                }
	            pageImageView.render(articleLoadingListener);
            } else if (pageImageView != null) {
                // already loaded: render calls the listener at once, which moves to the page
                pageImageView.render(articleLoadingListener);
            }
            PageInteractiveContent pic = pageInteractiveContents.get(position);
            // Interactive content is rendered even when the image is already loaded, so it can
            // come back after cleanUp.
            if (!pic.contentLoaded) {
                pic.render();
            }
        }
    }

    public void runAutoPlay() {

        if (0 <= activeItem && activeItem < pageInteractiveContents.size()) {
            PageInteractiveContent pic = pageInteractiveContents.get(activeItem);
            pic.runAutoPlay();
        }

    }

	public void movetoPage(int pageId)
	{
		activeItem = pageId;

        TMLog.ed(this.getClass(), "movetoPage");
        final int scrollY = activeItem * itemHeight;

        // Force rendering of next page
        nextPageRendered = false;
        previousPageRendered = false;

		// scrollTo is clamped while layout is incomplete. A mismatch means the target is stored in
		// desiredScrollY and applied again after the next global layout pass.
		scrollTo(0, scrollY);
		desiredScrollY = -1;

		if (getScrollY() != scrollY) {

			// -1 means no scroll position is pending; otherwise it is applied after layout is done.
			desiredScrollY = scrollY;

			// Layout is not ready yet, so scroll again once it has been laid out
			if (globalLayoutListener == null) {

				globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener stays registered after use. Later layouts with nothing
						// pending just scroll to the current offset again, which keeps it in
						// place.
						int scrollValue = (-1 == desiredScrollY) ? getScrollY() : desiredScrollY;
						desiredScrollY = -1;
						scrollTo(0, scrollValue);
					}
				};

				this.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			}
		}
	}

	/**
	 * go to page
	 */

	public void gotoPage(int pageId)
	{
        TMLog.ed(this.getClass(), "gotoPage");
		if (pageId != activeItem)
		{
            // Stop any audio / video from playing
            activity.stopCurrentMedia();

            previousActiveItem = activeItem;
			activeItem = pageId;

			// - Set the load listener to perform cleanup and move to the correct scroll position after the page is loaded -
			PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener()
			{
				@Override
				public void articleLoaded()
				{
					snapToActiveItem(false);
	                activity.startAutoPlay();
					// cleanup previous previous, previous and next pages for memory management
					if (previousActiveItem != activeItem
							&& (previousActiveItem != activeItem+1)
							&& (previousActiveItem != activeItem-1))
					{
						cleanUp(previousActiveItem);
					}
					
					// previous previous
					if (previousActiveItem-1 != activeItem
							&& (previousActiveItem-1 != activeItem+1)
							&& (previousActiveItem-1 != activeItem-1))
					{
						cleanUp(previousActiveItem-1);
					}

					// next
					if (previousActiveItem+1 != activeItem
							&& (previousActiveItem+1 != activeItem+1)
							&& (previousActiveItem+1 != activeItem-1))
					{
						cleanUp(previousActiveItem+1);
					}
					
					// we need to render the next and the previous as soon as we finish this one, so set flag to true
					nextPageRendered = false;
					previousPageRendered = false;
				}
			};

			activity.addHistory(articleIndex+"/"+(activeItem+1));
			renderPage(activeItem, articleLoadingListener);
		}
	}
	
	public void renderPrevious()
	{
		// The flags keep a page from being rendered again until a page change clears them.
		if (!previousPageRendered && activeItem >0) {
			previousPageRendered = true;
			renderPage(activeItem-1, null);
		}
	}
	
	public void renderNext() {
		if (!nextPageRendered && activeItem < articlePages.size()-1) {
			nextPageRendered = true;
			renderPage(activeItem+1, null);
		}
	}


	public void previous(final boolean changeArticle)
	{
        TMLog.ed(this.getClass(), "previous");
        // Stop any audio / video from playing
        activity.stopCurrentMedia();

		// On the first page, going back only changes article when allowed and an earlier article
		// exists. The new article opens at its first page.
		if (activeItem == 0)
		{
			// If we're on the first page and we're going back, go to the previous article
			if(changeArticle) {
				final int requestedIndex = ReaderApplication.currentArticle - 1;
				if(requestedIndex >= 0) {
					activity.doArticleAndPageLink(requestedIndex, 0, true);
				}
			}
		}
		else
		{
			// - Set the load listener to destroy views that are not required anymore after load and move -
			//  to the correct scroll position
			PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener()
			{
				@Override
				public void articleLoaded()
				{
					snapToActiveItem(false);
	                activity.startAutoPlay();
					// clean up pages that are no longer adjacent
					cleanUp(activeItem + 1);
					cleanUp(activeItem + 2);
					
					// we need to render the next and the previous as soon as we finish this one, so set flag to true
					nextPageRendered = false;
					previousPageRendered = false;
				}
			};
			
			activeItem--;
			activity.addHistory(articleIndex+"/"+(activeItem+1));
			renderPage(activeItem, articleLoadingListener);
		}
	}

	public void next(final boolean changeArticle)
	{
        TMLog.ed(this.getClass(), "next");
        // Stop any audio / video from playing
        activity.stopCurrentMedia();

		// On the last page, going forward only changes article when allowed and the next index is
		// below the total.
		if (activeItem == maxItem-1)
		{
			// If we're on the last page and we're going further, set the next article
			if(changeArticle) {
				final int requestedIndex = ReaderApplication.currentArticle + 1;
				if(requestedIndex < activity.getTotalItems()) {
					activity.doArticleAndPageLink(requestedIndex, 0, true);
				}
			}
		}
		else
		{
			// - Set the load listener to destroy views that are not required anymore after load and move -
			//  to the correct scroll position
			PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener()
			{
				@Override
				public void articleLoaded()
				{
					snapToActiveItem(false);
	                activity.startAutoPlay();
					// clean up new previous pages
					cleanUp(activeItem - 1);
					cleanUp(activeItem - 2);

					// we need to render the next and the previous as soon as we finish this one, so set flag to true
					nextPageRendered = false;
					previousPageRendered = false;
				}
			};
			
			activeItem++;		
			activity.addHistory(articleIndex+"/"+(activeItem+1));
			renderPage(activeItem, articleLoadingListener);
		}
	}

	/**
	 * go back to the first page
	 */
	public void first()
	{
        TMLog.ed(this.getClass(), "first");
		
		previousActiveItem = activeItem;
		activeItem = 0;

		// - Set the load listener to destroy views that are not required anymore after load and move -
		//  to the correct scroll position
		PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener()
		{
			@Override
			public void articleLoaded()
			{
				snapToActiveItem(false);
                activity.startAutoPlay();
				// cleanup previous previous, previous and next pages for memory management
				if (previousActiveItem != activeItem
						&& (previousActiveItem != activeItem+1))
				{
					cleanUp(previousActiveItem);
				}

				// previous previous
				if (previousActiveItem-1 != activeItem
						&& (previousActiveItem-1 != activeItem+1))
				{
					cleanUp(previousActiveItem-1);
				}

				// next
				if (previousActiveItem+1 != activeItem
						&& (previousActiveItem+1 != activeItem+1))
				{
					cleanUp(previousActiveItem+1);
				}
				
				// we need to render the next and the previous as soon as we finish this one, so set flag to true
				nextPageRendered = false;
				previousPageRendered = false;
			}
		};
		
		renderPage(activeItem, articleLoadingListener);
	}

	/**
	 * go to the last page
	 */
	public void last()
	{
        TMLog.ed(this.getClass(), "last");
		
		previousActiveItem = activeItem;
		activeItem = maxItem-1;

		// - Set the load listener to destroy views that are not required anymore after load and move -
		//  to the correct scroll position
		PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener()
		{
			@Override
			public void articleLoaded()
			{
				snapToActiveItem(false);
                activity.startAutoPlay();
				// cleanup previous previous, previous and next pages for memory management
				if (previousActiveItem != activeItem
						&& (previousActiveItem != activeItem-1))
				{
					cleanUp(previousActiveItem);
				}

				// previous previous
				if (previousActiveItem-1 != activeItem
						&& (previousActiveItem-1 != activeItem-1))
				{
					cleanUp(previousActiveItem-1);
				}

				// next
				if (previousActiveItem+1 != activeItem
						&& (previousActiveItem+1 != activeItem-1))
				{
					cleanUp(previousActiveItem+1);
				}
				
				// we need to render the next and the previous as soon as we finish this one, so set flag to true
				nextPageRendered = false;
				previousPageRendered = false;
			}
		};
		
		renderPage(activeItem, articleLoadingListener);
		
	}
	
	public void scrollToTop()
	{
		// Scrolls and sets the index directly, without rendering, cleanup or listener
		// notification.
		scrollTo(0, 0);
		activeItem = 0;
	}
	 
	/**
	 * cleanup all the pages
	 */
	public void cleanUp()
	{
        TMLog.ed(this.getClass(), "cleanUP");
        for (ImageView iv : pageThumbImageViews) {
			iv.setImageBitmap(null);
        }
		for (PageImageView piv: pageImageViews) {
			piv.reset();
		}
        for (PageInteractiveContent pic : pageInteractiveContents) {
            pic.cleanUp();
        }
		// Clearing both flags lets the neighbours be rendered again after a full reset.
		nextPageRendered = false;
		previousPageRendered = false;
	}

	/**
	 * cleanup the individual pages by index number
	 */
	private void cleanUp(int index )
	{
        TMLog.ed(this.getClass(), "cleanUp");
        // Clean up the thumb (doesn't do anything for non-PDF renditions)
        if (0 <= index && index < pageThumbImageViews.size()) {
            if (null != pageThumbImageViews.get(index)) {
                pageThumbImageViews.get(index).setImageBitmap(null);
            }
        }

        // Clean up the page
		if (0 <= index && index < pageImageViews.size()) {

            if (null != pageImageViews.get(index)) {
                PageImageView piv = pageImageViews.get(index);
                piv.reset();
            }
		}

        // Clean up the interactive content
        if (0 <= index && index < pageInteractiveContents.size()) {

            if (null != pageInteractiveContents.get(index)) {
                PageInteractiveContent pic = pageInteractiveContents.get(index);
                pic.cleanUp();
            }
        }
	}
	
	public void stopAutoPlay()
	{

		int position = activeItem;
        // Stop auto play of the interactive content for this view
        if (0 <= position && position < pageInteractiveContents.size()) {

            if (null != pageInteractiveContents.get(position)) {
                PageInteractiveContent pic = pageInteractiveContents.get(position);
	            pic.stopAutoPlay();
            }
        }

	}

	/**
	 * OnTouch : render neighbouring pages while scrolling and snap to a page on release
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
        TMLog.ed(this.getClass(), "onTouch");

		// First update the current page position to the current position
		activeItem = ReaderApplication.getCurrentPagePosition();
		// previousItem is what scrollFinished compares against, so onPageChanged fires only when a
		// snap ends on a page different from this one.
		ReaderApplication.previousItem = activeItem;
		
		// Then let the scrolling take place
		if (!gestureDetector.onTouchEvent(event) && mScrollEnabled == true)
		{
			Boolean returnValue = gestureDetector.onTouchEvent(event);
			int aY = (int) event.getRawY();

            switch (event.getAction()) {
            	case MotionEvent.ACTION_MOVE:
        			// The first MOVE of a gesture records the start Y. The start flag is reset
        			// only on ACTION_UP, so a gesture cancelled without an UP keeps its old start
        			// Y.
        			if (start)
        			{
        				// Set current Y position
        				prevScrollY = aY;
        				start = false;
        			}
        			else
        			{
        				// we are scrolling, dont' do anything, just make sure to render the next and previous page
        				// in case the user scrolls all the way down to the pageImageViews (WITHOUT waiting with rendering the next page until he's already on the next page)
        				
        				// scroll down
        				if ((prevScrollY - aY) > 0)
        				{
	        				renderNext();
        				}
        				else
        				{
        					// scroll up
	        				renderPrevious();
        				}
        			}
        			break;	             
                case MotionEvent.ACTION_UP:
                    start = true;
                    // The swipe threshold is a fifteenth of the page height, e.g. 1500 / 15 = 100
                    // px. A release that moved less than that snaps back to the current page.
                    int swipeThreshold = itemHeight / SWIPE_PAGE_ON_FACTOR;

                    // scroll down
                    if (prevScrollY - aY > swipeThreshold)
                    {
                    	if (activeItem < maxItem-1)
                    	{
                    		activeItem++;
                    	}
                    }
                    else
                    {
                        //scroll up
                        if (aY - prevScrollY > swipeThreshold)
                        {
                            if (activeItem > 0)
                            {
                            	activeItem--;
                            }
                        }
                    }
                    // The animated snap sets busyScrolling, so onScrollChanged reports the page
                    // change once the animation reaches the boundary.
                    snapToActiveItem(true);                    
                    returnValue = true;
                    return returnValue;
            }
            return returnValue;
		}
		
		return true;
	}

	/**
	 * scroll the page to the active item (page)
	 */
	protected void snapToActiveItem(boolean animate)
	{
        TMLog.ed(this.getClass(), "snapToActiveItem");
		int scrollY = activeItem * itemHeight;
		// The page of the current article is stored in the shared map before scrolling.
		ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);

		if (animate)
		{
		    // Set first: a snap soon after the previous one scrolls at once, inside smoothScrollTo.
		    busyScrolling = true;
		    smoothScrollTo(0, scrollY);
		}
		else
		{
		    scrollTo(0, scrollY);
		}
	}
	
	/**
	 * Notify the page changed listener once the snap scroll has finished on a new page
	 */
	private  void scrollFinished()
	{
        TMLog.ed(this.getClass(), "scrollFinished");
		if( activeItem != ReaderApplication.previousItem)
		{
			if(pageChangedListener != null)
				pageChangedListener.onPageChanged(activeItem);
		}
		
	}
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
        TMLog.ed(this.getClass(), "onFling");
		// The detector callbacks return false, so ScrollView's own touch handling is not bypassed
		// by them.
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) 
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
        TMLog.ed(this.getClass(), "onScroll");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
        TMLog.ed(this.getClass(), "onDown");
		return false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
        TMLog.ed(this.getClass(), "onScrollChanged");

		// A snap is treated as finished only when the scroll offset lands exactly on a page
		// boundary (t a multiple of itemHeight). A zero itemHeight makes this modulo throw
		// ArithmeticException.
		if ((t % itemHeight == 0) && busyScrolling)
		{
			busyScrolling = false;
			scrollFinished();
		}
	}
	
	/** OnGesture events **/
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
        TMLog.ed(this.getClass(), "onSingleTapUp");

		// A tap records the current page before the activity checks the tap position.
		ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
        activity.tapCheck(e.getX(), e.getY());

        return true;
    }
	

	/**
	 * set page changed listener
	 */
	public void setPageChangedListener(TwixlPageChangedListener pageChangedListener) 
	{
		this.pageChangedListener = pageChangedListener;
	}

}
