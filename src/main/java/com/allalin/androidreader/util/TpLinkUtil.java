/*
 * Interprets action strings from publication links and carries them out on the reader activity,
 * returning whether the action was recognised. tpLinkDetect lowercases the action, then tries the
 * fixed action strings and, failing those, the scheme-based actions that carry a parameter.
 * Article moves follow the reading direction. Page moves depend on whether the current item is a
 * paged ArticleScrollview or a single LongpageScrollview. The code relies on the static
 * current-article index, the static topbar and the static publication settings.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.util.Locale;

public class TpLinkUtil {
	
	public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String action) {
		TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
		boolean handled = false;

		// A missing activity, pager or action is reported as unhandled without doing anything.
		if(activity == null || activity.myPager == null || action == null)
			return false;

		// Locale.ENGLISH keeps lowercasing independent of the device locale; search terms reaching
		// tp-search are lowercased as well.
		action = action.toLowerCase(Locale.ENGLISH);
		
		// Parameter actions are tried only when no fixed action matched, because of short-circuit
		// evaluation.
		if(detectSpecificAction(activity, action) || detectParameterActions(activity, action))
			handled = true;
		
		return handled;
	}
	
	/**
	 * These actions do not need parameters to function
	 */
	private static boolean detectSpecificAction(TwixlReaderAndroidActivity activity, String action) {
		TMLog.ed(TpLinkUtil.class, "detectSpecificAction");
		boolean handled = true;
		// The current item is fetched once for every case, including toolbar and music actions
		// that do not use it.
		ScrollView scroller = getScrollView(activity);
		
		// Matching is exact on the whole lowercased string, so any trailing text sends the action
		// to the default case.
		switch(action) {
			//next article
			case "tp-next-article://show":
				// When the reading style is not left-to-right, "next" moves to a lower index: from
				// article 3 to 2. An out-of-range target does nothing but still counts as handled.
				if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right"))
				{
					int iNewArticle = ReaderApplication.currentArticle + 1;
					if (iNewArticle < activity.getTotalItems())
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}
				}
				else
				{
					int iNewArticle = ReaderApplication.currentArticle - 1;
					if (iNewArticle >= 0)
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}
				}
				
				break;
			//previous article
			case "tp-previous-article://show":
				if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right"))
				{
					int iNewArticle = ReaderApplication.currentArticle - 1;
					if (iNewArticle >= 0)
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}
				}	
				else
				{
					int iNewArticle = ReaderApplication.currentArticle + 1;
					if (iNewArticle < activity.getTotalItems())
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}					
				}
				break;
			//first article
			case "tp-first-article://show": 
				// When the reading style is not left-to-right, the first article is the last
				// index, totalItems minus one.
				if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right"))
					activity.doArticleAndPageLink(0, 0, true);
				else
					activity.doArticleAndPageLink(activity.getTotalItems()-1, 0, true);
				break;
			//last article
			case "tp-last-article://show": 
				if(TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right"))
					activity.doArticleAndPageLink(activity.getTotalItems()-1, 0, true);
				else
					activity.doArticleAndPageLink(0, 0, true);
				break;
			//next page
			case "tp-next-page://show": //fall-through
			case "goto_next_page": 
				// A long page is one scroll view, so page moves on it step to the neighbouring
				// article instead. An item of neither type does nothing, yet the action still
				// counts as handled.
				if(scroller instanceof ArticleScrollview)
					getPage(activity).next(true);
				
				if(scroller instanceof LongpageScrollview)
				{
					int iNewArticle = ReaderApplication.currentArticle + 1;
					if (iNewArticle < activity.getTotalItems())
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}
				}
				break;
			//previous page
			case "tp-previous-page://show": //fall-through
			case "goto_previous_page":
				if(scroller instanceof ArticleScrollview)
					getPage(activity).previous(true);
				
				if(scroller instanceof LongpageScrollview)
				{
					int iNewArticle = ReaderApplication.currentArticle - 1;
					if (iNewArticle >= 0)
					{
						activity.doArticleAndPageLink(iNewArticle, 0, true);
					}					
				}
				break;
			//first page
			case "tp-first-page://show": //fall-through
			case "goto_first_page":
				if(scroller instanceof ArticleScrollview)
					getPage(activity).first();
				
				if(scroller instanceof LongpageScrollview)
				{
					LongpageScrollview sc = (LongpageScrollview) scroller;
					sc.scrollToTop();
				}
				break;
			//last page
			case "tp-last-page://show": //fall-through
			case "goto_last_page":	
				if(scroller instanceof ArticleScrollview)
					getPage(activity).last();
				
				if(scroller instanceof LongpageScrollview)
				{
					LongpageScrollview sc = (LongpageScrollview) scroller;
					sc.scrollToBottom();
				}
				break;
			//top article
			case "tp-article-top://show": 
				if(scroller instanceof ArticleScrollview)
					getPage(activity).first();
				
				if(scroller instanceof LongpageScrollview)
				{
					LongpageScrollview sc = (LongpageScrollview) scroller;
					sc.scrollToTop();
				}
				break;
			//bottom article
			case "tp-article-bottom://show": 
				if(scroller instanceof ArticleScrollview)
					getPage(activity).last();

				if(scroller instanceof LongpageScrollview)
				{
					LongpageScrollview sc = (LongpageScrollview) scroller;
					sc.scrollToBottom();
				}			
				break;
			//toolbar
			case "tp-toolbar://toggle": TwixlReaderAndroidActivity.topbar.toggle(); break;
			case "tp-toolbar://hide":   TwixlReaderAndroidActivity.topbar.hideEverything(); break;
			case "tp-toolbar://show":   TwixlReaderAndroidActivity.topbar.show(); break;
			case "tp-toc://show":       TwixlReaderAndroidActivity.topbar.showTOC(); break;
			case "tp-bookmarks://show": TwixlReaderAndroidActivity.topbar.showBookmarks(); break;
			case "tp-store://show":
				// Only these app types finish the activity; other types return false, and the
				// later scheme check also rejects "tp-store", so the action ends up unhandled.
				if(ReaderApplication.appType == Publication.Type.kiosk || ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.library) {
					if(activity != null)
						activity.finish();
				}
				else
					handled = false;
				break;
			//background music and bookmarks
			case "tp-background-music://pause": UIBackgroundMusic.pauseMusic(); break;
			case "tp-background-music://resume": UIBackgroundMusic.resumeMusic(); break;
			case "tp-bookmark://add": TwixlReaderAndroidActivity.topbar.addBookmark(); break;
			case "tp-bookmark://remove": TwixlReaderAndroidActivity.topbar.removeBookmark(); break;
			
			//history
			case "tp-history://back": activity.goBack(); break;
			
			default: handled = false; //The action was not present or incorrect
		}

		return handled;
	}

	/**
	 * These actions use parameters to function
	 */
	private static boolean detectParameterActions(TwixlReaderAndroidActivity activity, String input) {
		TMLog.ed(TpLinkUtil.class, "detectParameterActions");
		boolean handled = true;

		//Url-like actions
		Uri finalUri = Uri.parse(input);

		// A string without a scheme, such as "goto_next_page" when it did not match earlier,
		// parses with a null scheme and is unhandled.
		if(finalUri != null && finalUri.getScheme() != null) {
			switch(finalUri.getScheme()) {
				case "tp-pagelink":
				// Both schemes pass the whole lowercased input on, not just its parts.
				case "navto": 
					activity.checkForTpPagelink(input);
					break;
				
				//search in publication
				case "tp-search": TwixlReaderAndroidActivity.topbar.showSearch(finalUri.getHost()); break;
				
				default:
					//The action was not present or incorrect
					return false;
			}
			return handled;
		}

		return false;
	}
	
	private static ScrollView getScrollView(TwixlReaderAndroidActivity activity) {
		TMLog.ed(TpLinkUtil.class, "getScrollView");
		//could be ArticleScrollview or LongpageScrollview
		return activity.getItemAt(ReaderApplication.currentArticle);
	}
	
	private static ArticleScrollview getPage(TwixlReaderAndroidActivity activity) {
		TMLog.ed(TpLinkUtil.class, "getPage");
		// The cast is reached only after each caller has checked that the item is an
		// ArticleScrollview.
		return (ArticleScrollview) activity.getItemAt(ReaderApplication.currentArticle);
	}

}
