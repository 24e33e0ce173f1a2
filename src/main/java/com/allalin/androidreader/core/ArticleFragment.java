package com.allalin.androidreader.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;

/**
 * Shows one article of normal pages in the reader's pager, as a vertical ArticleScrollview.
 */
public class ArticleFragment extends Fragment {

    public ArticleScrollview articleScrollview;
    boolean processOnInstantiateItem;
    int articleId;
    int initialPageIdx;

    /**
     * The values go into the arguments so they are still there when the system makes the fragment
     * again.
     */
    public static ArticleFragment newInstance(int articleId, boolean processOnInstantiateItem, int initialPageIdx) {
        ArticleFragment f = new ArticleFragment();
        Bundle b = new Bundle();
        b.putInt("articleId", articleId);
        b.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        b.putInt("initialPageIdx", initialPageIdx);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleId = getArguments().getInt("articleId");
        // The pager also hands a saved state to an article it makes again after a jump, so the
        // arguments are read every time; onStart clears the flag in them once it has opened the
        // page, so a fragment restored after a configuration change waits for the pager to call
        // processOnStart.
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");
        initialPageIdx = getArguments().getInt("initialPageIdx");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getActivity();
        // articleId indexes the activity's article list. The pages are chosen for the orientation
        // at the time the view is made.
        articleScrollview = new ArticleScrollview(activity, articleId,
                Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(articleId)),
                ReaderApplication.height, TwixlReaderAndroidActivity.publicationsettings.isScrollEnabled());
        mContainer.addView(articleScrollview);
        return mContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (processOnInstantiateItem) {
            processOnInstantiateItem = false;
            getArguments().putBoolean("processOnInstantiateItem", false);
            processOnStart(initialPageIdx);
        }
    }

    /**
     * Renders pageIdx, scrolls to it and starts autoplay, in that order. If the view is not made
     * yet, the page is kept and onStart does this instead.
     */
    public void processOnStart(int pageIdx) {
        if (articleScrollview == null) {
            // not laid out yet: onStart does it
            initialPageIdx = pageIdx;
            processOnInstantiateItem = true;
            return;
        }
        articleScrollview.renderPage(pageIdx, null);
        articleScrollview.movetoPage(pageIdx);
        articleScrollview.runAutoPlay();
    }
}
