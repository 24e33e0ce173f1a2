/*
 * Supplies the reader's ViewPager with one fragment per article, choosing a long-page fragment
 * when the article's first page is a long page and an article fragment otherwise.
 * initialArticleName and initialPageIdx mark the article to open first: getItem passes a start
 * flag to the new fragment and clears the name, while instantiateItem calls processOnStart on a
 * fragment that super returns without calling getItem. Live fragments are kept by position from
 * instantiation until destruction.
 */
package com.allalin.androidreader.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LongpageFragment;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.ArticleFragment;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class MyPagerAdapter extends FragmentStatePagerAdapter
{
	public ArrayList<Article> articles;
	TwixlReaderAndroidActivity activity;

	FragmentManager fm;

	/**
	 * Holds only positions that are currently instantiated; getRegisteredFragment returns null for
	 * any other position.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	public String initialArticleName;
	public int initialPageIdx;


	public MyPagerAdapter(FragmentManager fm, TwixlReaderAndroidActivity context, ArrayList<Article> articles)
	{
		super(fm);
		this.articles = articles;
		activity = context;
		this.fm = fm;
	}

	@Override
	public int getCount()
	{
		return articles.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
	    Fragment fragment = (Fragment) super.instantiateItem(container, position);
	    Article article = articles.get(position);
	    	// getItem clears initialArticleName when it builds the fragment, so this branch runs
	    	// only for a fragment super returned without calling getItem.
	    	if(!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName()))
	    	{
	    		if(fragment instanceof ArticleFragment)
	    		{
	    			ArticleFragment af = (ArticleFragment) fragment;
	    			af.processOnStart(initialPageIdx);
	    		}
	    		else if(fragment instanceof LongpageFragment)
				{
					LongpageFragment lf = (LongpageFragment) fragment;
					lf.processOnStart();
				}
	    	}
	    registeredFragments.put(position, fragment);
	    return fragment;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
	    registeredFragments.remove(position);
	    super.destroyItem(container, position, object);
	}


	public Fragment getRegisteredFragment(int position)
	{
	    return registeredFragments.get(position);
	}


	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, for example after
		// the article list changes.
		return POSITION_NONE;
	}


	@Override
	public Fragment getItem(int position)
	{
		Article article = articles.get(position);
		boolean processOnInstantiateItem = false;
		if(!TextUtils.isEmpty(initialArticleName) && initialArticleName.equals(article.getName()))
		{
			processOnInstantiateItem = true;
			// Cleared so only the first fragment built for this article gets the start flag.
			initialArticleName = "";
		}



		// The article must yield at least one page; its first page decides the fragment type.
		Page page = Util.getCorrectPages(article).get(0);
		Fragment fragment;
		if(page.isLongPage()){
			fragment = LongpageFragment.newInstance(position,processOnInstantiateItem);
		}else{
			fragment =  ArticleFragment.newInstance(position,processOnInstantiateItem,initialPageIdx);
		}

		return fragment;
	}


}
