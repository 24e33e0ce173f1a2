/*
 * Builds table-of-contents entries from JsonArticle data, each holding a title, a tagline, a
 * thumbnail URL, an article number and a zero-based page number. The three constructors fill these
 * from the whole article, from one detail page picked by index, or from a given orientation page.
 * listFromArticles turns a list of articles into entries through the article-level constructor.
 * getThumbImage loads the thumbnail through TMFile only when a URL is set.
 */
package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

public class TocElement {
    
    String title, tagline, thumb_url;
    int pageNumber, articleNumber;
    
    /**
     * Makes an entry for the whole article, taking the thumbnail from the first detail page. Any
     * exception on that path, such as missing pages or an empty page list, leaves thumb_url null.
     * A pageNumber of -1 marks an entry that points at no single page.
     */
    public TocElement(JsonArticle tocarticle) { // copy from article
        title = tocarticle.getTitle();
        tagline = tocarticle.getTagLine();
        try {
        	thumb_url = tocarticle.getPages().getDetailPages().get(0).getThumb();
        } catch (Exception e) {
        	// no images
        }
        articleNumber = tocarticle.getArticleNumber();
        pageNumber = -1;
    }
    
    /**
     * pn indexes the article's detail pages; unlike the first constructor, failures are not
     * caught, so a pn outside the list throws.
     */
    public TocElement(JsonArticle tocarticle, int pn) {
        title = tocarticle.getTitle();
        tagline = tocarticle.getTagLine();
        thumb_url = tocarticle.getPages().getDetailPages().get(pn).getThumb();
        articleNumber = tocarticle.getArticleNumber();
        pageNumber = pn;
    }
    
    public TocElement(JsonOrientationPage page, JsonArticle tocarticle) {
    	// Title and tagline come from the article's pages object, not from the article itself as
    	// in the other constructors.
    	title = tocarticle.getPages().getTitle();
        tagline = tocarticle.getPages().getTagline();
        articleNumber = tocarticle.getArticleNumber();
        pageNumber = page.getPageNumber();
        thumb_url = page.getThumb();
    }

    /* getters/setters    
    ---------------------------*/
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTagline() {
        return tagline;
    }
    
    public void setTagline(String tagline) {
        this.tagline = tagline;
    }
    
    public String getThumb_url() {
        return thumb_url;
    }
    
    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }
    
    public int getArticleNumber() {
        return articleNumber;
    }
    
    public void setArticleNumber(int articleNumber) {
        this.articleNumber = articleNumber;
    }
    
    public int getPageNumber() {
        return pageNumber;
    }
    
    public int getHumanPageNumber() {
        // Turns the zero-based index into a one-based number, so page 0 shows as 1 and an
        // article-level entry with -1 shows as 0.
        return pageNumber + 1;
    }
    
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    
    // util methods
    
    public static ArrayList<TocElement> listFromArticles(ArrayList<JsonArticle> tocarticles) {
        TMLog.ed(TocElement.class, "listFromArticles");
    	ArrayList<TocElement> elements = new ArrayList<>();
        for (JsonArticle tocarticle: tocarticles) {
            // Each article uses the article-level constructor, so every entry here has pageNumber
            // -1.
            elements.add(new TocElement(tocarticle));
        }
        return elements;
    }
    
    public Drawable getThumbImage() {
        TMLog.ed(TocElement.class, "getThumbImage");
    	// A null or empty URL returns null without touching the file layer.
    	if (thumb_url != null && !thumb_url.isEmpty()) {
    		return TMFile.loadImage(thumb_url, 0, 0d, 0d, false);
    	}
    	return null;
    }
}
