package com.allalin.androidreader.extra;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Various file utilities.
 */
public class TMFile {

    /**
     * Returns the url that will be used for the webview. In case of a local file it returns the full path to the file.
     *
     * @param source Location
     * @return String
     */
    public static String getWebviewUrl(String source) {
        // Extra logging
        TMLog.ed(TMFile.class, "getWebviewUrl");

        // Check if the source uses the webresource protocol
        Uri uri = Uri.parse(source);
        if ("webresource".equalsIgnoreCase(uri.getScheme())) {
            // Remove webresource protocol
            String[] sources = source.split("://");
            if (sources.length > 1) {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    // Convert to a file within the magazine's assets folder
                    source = "file:///android_asset/magazine/WebResources/" + sources[1];
                } else {
                    // Get file directly from a single applications data folder
                    File file = FileLocator.getPathForUrl("WebResources/" + sources[1], ReaderApplication.readeractivity, 0, 0, 0, false);
                    source = "file:///" + file.toString();
                }
            }
        }
        return source;
    }

    /**
     * Returns the url that will be used for the pdfview. In case of a local file it returns the full path to the file.
     */
    public static String getPdfviewUrl(String source) {
        // Extra logging
        TMLog.ed(TMFile.class, "getPdfviewUrl");

        // Check if the source uses the webresource protocol
        Uri uri = Uri.parse(source);
        if (uri != null && "webresource".equalsIgnoreCase(uri.getScheme())) {
            // Remove webresource protocol
            String[] sources = source.split("://");
            if (sources.length > 1) {
                // Get file directly from a single applications data folder
                File file = FileLocator.getPathForUrl("WebResources/" + sources[1], ReaderApplication.readeractivity, 999, 0, 0, false);
                return file.toString();
            }
        }
        return source;
    }

    /**
     * Returns a Drawable loaded from a bitmap with the specified size.
     */
    public static Drawable loadImage(String sourceUrl, int pageNumber, double width, double height, boolean background) {
        // Extra logging
        TMLog.ed(TMFile.class, "loadImage");

        Drawable d = null;
        InputStream is = null;
        try {
            // Magazine images come from bundled assets. PDFs, and everything in single apps, go
            // through FileLocator.
            if (ReaderApplication.appType == Publication.Type.magazine && !sourceUrl.endsWith(".pdf")) {
                // Populate input stream through the asset manager
                AssetManager assetManager = ReaderApplication.getAppContext().getAssets();

                // Strip retina indicator (@2x/@3x)
                sourceUrl = sourceUrl.replace("@3x", "");
                sourceUrl = sourceUrl.replace("@2x", "");

                // Determine file names
                int extensionIndex = sourceUrl.lastIndexOf('.');
                // A name without a "." makes this substring throw. That is caught below and the
                // method returns null.
                String newSourceUrl = sourceUrl.substring(0, extensionIndex);
                String extension = sourceUrl.substring(extensionIndex + 1);
                String sourceUrlx3 = "magazine/" + newSourceUrl + "@3x." + extension;
                String sourceUrlx2 = "magazine/" + newSourceUrl + "@2x." + extension;
                String sourceUrlx1 = "magazine/" + newSourceUrl + "." + extension;

                // Check for retina asset
                if (assetExists(assetManager, sourceUrlx3)) {
                    is = assetManager.open(sourceUrlx3);
                } else if (assetExists(assetManager, sourceUrlx2)) {
                    is = assetManager.open(sourceUrlx2);
                } else if (assetExists(assetManager, sourceUrlx1)) {
                    is = assetManager.open(sourceUrlx1);
                } else {
                    throw new Exception("File not found: " + sourceUrl);
                }
            } else {
                // The requested size is multiplied by ReaderApplication.scale and truncated to int
                // before lookup.
                File file = FileLocator.getPathForUrl(sourceUrl, ReaderApplication.readeractivity, pageNumber, (int) (ReaderApplication.scale * width), (int) (ReaderApplication.scale * height), background);
                if (file != null) {
                    is = new FileInputStream(file);
                }
            }
            if (is != null) {
                d = Drawable.createFromStream(is, null);
                is.close();
            }
        } catch (OutOfMemoryError e) {
            TMLog.e(TMFile.class, "OutOfMemory", e);
            // Flags the device as low on memory and asks for a GC. The caller gets null.
            ReaderApplication.lowMemoryDevice = true;
            System.gc();
        } catch (Exception e) {
            TMLog.e(TMFile.class, "Could not find image: " + sourceUrl, e);
        }
        // null when the image is missing, undecodable or too large for memory.
        return d;
    }

    /**
     * Returns whether or not an asset exists.
     */
    public static boolean assetExists(AssetManager assetManager, String assetPath) {
        boolean exists = false;
        try {
            // Existence is tested by opening the asset. Any exception counts as absent.
            InputStream is = assetManager.open(assetPath);
            if (is != null) {
                is.close();
                exists = true;
            }
        } catch (Exception e) {
            // Not found
        }
        return exists;
    }

    /**
     * Returns whether or not a file exists. Always true for magazine apps.
     */
    public static boolean fileExists(Context context, String sourceUrl) {
        // Extra logging
        TMLog.ed(TMFile.class, "fileExists");

        boolean fileExists = false;
        // Magazine apps skip the check and always report true.
        if (ReaderApplication.appType == Publication.Type.magazine) {
            fileExists = true;
        } else {
            File file = FileLocator.getPathForUrl(sourceUrl, ReaderApplication.readeractivity, 0, 0, 0, false);
            if (file != null && file.exists()) {
                fileExists = true;
            } else {
                TMLog.e(TMFile.class, "File not found: " + sourceUrl);
            }
        }
        return fileExists;
    }
}
