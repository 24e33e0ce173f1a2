/*
 * Holds a rectangle (x, y, w, h) in page units and converts it to screen pixels with the shared
 * ReaderApplication.scale and offsetX. It also decides whether a link URL can be handled, by its
 * scheme or, for webresource links, by whether the file exists. The scaled getters read static
 * application state, so that state must be set before they are called. The class is Serializable,
 * so instances can be put into a Bundle or an Intent.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class TwixlElement implements Serializable {
    
    private double x;
    private double y;
    private double w;
    private double h;
    
    public double getX() {
        return x;
    }
    
    public void setX(double x) {
        this.x = x;
    }
    
    public double getY() {
        return y;
    }
    
    public void setY(double y) {
        this.y = y;
    }
    
    public double getW() {
        return w;
    }
    
    public void setW(double w) {
        this.w = w;
    }
    
    public double getH() {
        return h;
    }
    
    public void setH(double h) {
        this.h = h;
    }
    
    public int getScaledX() {
        TMLog.ed(getClass(), "getScaledX");
    	// Example: x = 100, scale = 1.5 and offsetX = 20 give Math.round(20 + 150) = 170.
    	double scaledXpoint = x * ReaderApplication.scale;
        return (int) Math.round(ReaderApplication.offsetX + scaledXpoint);
    }
    
    public int getScaledY() {
        TMLog.ed(getClass(), "getScaledY");
    	// Only X gets the horizontal offset; Y starts at 0, so y = 40 with scale 1.5 gives 60.
    	double pageYstart = 0;
        double scaledYpoint = y * ReaderApplication.scale;
        return (int) Math.round(pageYstart + scaledYpoint);
    }
    
    // width height
    
    public int getScaledW() {
        return (int) Math.round(w * ReaderApplication.scale);
    }
    
    public int getScaledH() {
        return (int) Math.round(h * ReaderApplication.scale);
    }
    
    /**
     * Checks both raw and scaled sizes, because a small positive size can round to zero. For
     * example, w = 0.2 with scale 1 gives a scaled width of 0 and fails.
     */
    public boolean isValidWidthHeight() {
        TMLog.ed(getClass(), "isValidWidthHeight");
        if (getW() <= 0) { return false; }
        if (getScaledW() <= 0) { return false; }
        if (getH() <= 0) { return false; }
        if (getScaledH() <= 0) { return false; }
        return true;
    }
    
    public boolean isValidUrl(Context c, String url) {
        TMLog.ed(getClass(), "isValidUrl");
        
        if (url == null) {
            return false;
        } else if (url.startsWith("webresource://")) {
            return isValidWebresourceUrl(c, url);
        } else if (url.startsWith("tp-") && url.contains("://")) {
            return true;
        } else if (url.startsWith("navto:")) {
            return true;
        } else if (url.startsWith("mailto:")) {
            return true;
        } else if (url.startsWith("tel:")) {
            return true;
        } else if (url.startsWith("callto:")) {
            return true;
        } else if (TwixlElement.isValidWebUrl(url)) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isValidWebUrl(String url) {
        TMLog.ed(TwixlElement.class, "isValidWebUrl");
        
        if (url == null) return false;
        // This literal URL is rejected, ignoring case, before any parsing.
        if (url.equalsIgnoreCase("http://$$$/Dialog/Behaviors/GoToView/DefaultURL")) return false;
        
        try {
            // java.net.URL throws MalformedURLException for strings it cannot parse or for unknown
            // protocols, which gives false. Protocols it knows other than http and https, such as
            // ftp, return true without a host check.
            URL validUrl = new URL(url);
        	if (validUrl.getProtocol().equals("http") || validUrl.getProtocol().equals("https")) {
        		if (validUrl.getHost() == null) return false;
        		if (validUrl.getHost().isEmpty()) return false;
        	}
        	return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    private boolean isValidWebresourceUrl(Context c, String url) {
        TMLog.ed(getClass(), "isValidWebresourceUrl");
        
        // remove query string for file check
        String path_url_minus_query_string = url.replace("webresource://", "");
        // The question mark is escaped because split takes a regex; a URL without one keeps its
        // whole path.
        path_url_minus_query_string = path_url_minus_query_string.split("\\?")[0];
    
        return TMFile.fileExists(c, "WebResources/" + path_url_minus_query_string);
    }
}
