/*
 * Fragment that shows one article's first page in a LongpageScrollview. That view sits inside an
 * inflated container sized to the full width and to the scaled page height plus the vertical
 * offset. newInstance passes the article id and a flag as arguments. When the flag is set, the
 * first onStart renders the page and starts autoplay. Otherwise processOnStart is left for outside
 * code to call.
 */
package com.allalin.androidreader.UIBase.longpage;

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
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class LongpageFragment extends Fragment{
    public LongpageScrollview longpageScrollview;
    boolean processOnInstantiateItem;

    int articleId;
    /**
     * Values go into the arguments bundle, which onCreateView reads back, instead of into fields.
     */
    public static LongpageFragment newInstance(int articleId, boolean processOnInstantiateItem) {
        LongpageFragment f = new LongpageFragment();
        Bundle b = new Bundle();
        b.putInt("articleId", articleId);
        b.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        RelativeLayout mContainer = (RelativeLayout) inflater.inflate(R.layout.fragment_page, container, false);
        articleId = getArguments().getInt("articleId");
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        Article article = TwixlReaderAndroidActivity.articles.get(articleId);
        ArrayList<Page> thepages = Util.getCorrectPages(article);
        // Only the first page from Util.getCorrectPages is used; an empty list would throw here.
        Page p = thepages.get(0);

        // Height example: page height 2000, scale 0.5 and offsetY 40 give round(1000) + 40 = 1040.
        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) (Math.round(p.getHeight() * ReaderApplication.scale) + ReaderApplication.offsetY));
        mContainer.setLayoutParams(fullPageParams);

        longpageScrollview = new LongpageScrollview(getContext(), p);
        mContainer.addView(longpageScrollview);
        return mContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared so that later onStart calls on this instance do not run again,
        // unless onCreateView reads the argument again when the view is recreated.
        if(processOnInstantiateItem){
            processOnInstantiateItem = false;
            processOnStart();
        }
    }

    /**
     * Calls render on the scroll view before runAutoPlay.
     */
    public void processOnStart(){
        longpageScrollview.render();
        longpageScrollview.runAutoPlay();
    }
}
