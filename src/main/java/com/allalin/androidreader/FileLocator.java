/*
 * Resolves where reader files live: paths are built under the app's external files directory plus
 * ReaderApplication.subPath, and the final file is picked among its normal, @2x and @3x variants.
 * getPathForUrl is the common route for the publication, PDF folder and PDF file paths, and it
 * first looks in a static map under a key built from the URL and the request parameters. reset
 * clears the root folder, the map and subPath together, and removeUnusedDirsAndFiles deletes a
 * leftover folder on external storage chosen by the app type.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.VersionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileLocator {

    /**
     * Set on each lookup that misses the map, to the external files dir plus the current subPath.
     */
    public static File rootFolder;

    private static File externalStorageFolder = Environment.getExternalStorageDirectory();

    private static final String PDF_FOLDER = "external/pdf/";

    /**
     * Keyed by the string built in getPathForUrl; an entry found there is returned as is, and
     * reset empties the map.
     */
    private static Map<String, File> map = new HashMap<>();

    private static Activity getCurrentActivity() {
        return ReaderApplication.readeractivity;
    }

    private static String getAppName(Context activity){
        String appName = "";

        if(activity != null) {
            appName = activity.getResources().getString(R.string.app_name);
        }

        return appName;
    }

    /**
     * @return The root path where files can be saved
     */
    public static File getRootPathForSaving(Activity activity) {

        return activity.getExternalFilesDir(null);
    }

    public static File getPublicationpath(Activity activity) {

        return getPathForUrl("", activity, 0, 0, 0, false);
    }

    public static File getPDFCachePath(Activity activity) {
        return getPathForUrl(PDF_FOLDER, activity, 0, 0, 0, false);
    }
    /**
     * @return the app's external files dir, with the sub path appended when it is not empty
     */
    public static File getAppStoragePath(Context context, String pSubPath){
        File result = context.getExternalFilesDir(null);
        // With an empty or null sub path, the external files dir itself is returned.
        if (!TextUtils.isEmpty(pSubPath)) result = new File(result, pSubPath);

        return result;
    }

    /**
     * find the given path
     */
    public static File getPathForUrl(String url, Context activity, int pageNumber, int width, int height, boolean transparency) {
        TMLog.ed(FileLocator.class, "getPathForUrl: " + url);

        String cacheKey = url;
        if (activity != null) {
            // The key adds package name, subPath, page, size, transparency and build, e.g.
            // "cover.png_p_/s_0_0_0_false_b"; without a context the key is the URL alone.
            cacheKey += "_" + activity.getPackageName() + "_" + ReaderApplication.subPath + "_" + pageNumber + "_" + width + "_" + height + "_" + transparency + "_" + VersionUtil.getTwixlPublisherBuild();
        }

        File returnFile;

        if (map.get(cacheKey) != null) {
            returnFile = map.get(cacheKey);
        } else {
            // When no context is given, the application context supplies the storage root, so the
            // path can still be resolved.
            rootFolder = getAppStoragePath(activity != null ? activity : ReaderApplication.getAppContext(), ReaderApplication.subPath);
            File tempFile = new File(rootFolder, url);
            returnFile = locateFoundFilePath(tempFile);
        }

        return returnFile;
    }

    /**
     * Will remove leftover dirs from previous app versions
     */
    public static void removeUnusedDirsAndFiles() {
        TMLog.ed(FileLocator.class, "removeUnusedDirsAndFiles");
        File oldAppSpecificFolder;
        if (ReaderApplication.appType == Publication.Type.preview) {
            // Preview apps use "viewerapp" and all other types use "twixl_magazines", both
            // directly under external storage.
            oldAppSpecificFolder = new File(externalStorageFolder + File.separator + "viewerapp");
        } else {
            oldAppSpecificFolder = new File(externalStorageFolder + File.separator + "twixl_magazines");
        }

        if (oldAppSpecificFolder.exists()) {
            deleteRecursive(oldAppSpecificFolder);
        }
    }

    /**
     * Deletes a file or a directory with all of its contents
     */
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Looks for the normal, @2x or @3x variant of the requested file.
     *
     * @return the first of the normal, @2x or @3x file which exists on disk, else the given file
     */
    public static File locateFoundFilePath(File file) {
        File result = null;
        if (file == null || file.getParentFile() == null) {
            return null;
        }
        String path = file.getParentFile().getAbsolutePath();
        String baseName = FilenameUtils.getBaseName(file.getAbsolutePath());
        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
        baseName = baseName.replace("@3x", "").replace("@2x", "");
        File high3x = new File(path, baseName + "@3x." + extension);
        File high = new File(path, baseName + "@2x." + extension);
        File normal = new File(path, baseName + "." + extension);

        if(!normal.exists()){
            if (high.exists()) {
                result = high;
            } else if (high3x.exists()) {
                result = high3x;
            } else {
                // When no variant exists, the given file is returned, even though it may not exist
                // either.
                result = file;
            }
        } else {
            result = normal;
        }

        return result;
    }

    public static File getObbDir(Activity activity) {
        TMLog.ed(FileLocator.class, "getObbDir");
        return activity.getObbDir();
    }

    /**
     * @return the pdf folder of the current publication
     */
    public static File getPdfPath() {
        TMLog.ed(FileLocator.class, "getPdfPath");
        // Uses ReaderApplication.readeractivity as the context; when that is null, the map key is
        // the folder name alone and the application context supplies the root.
        return getPathForUrl(PDF_FOLDER, getCurrentActivity(), 0, 0, 0, false);
    }

    /**
     * reset fileLocator to it's defaults
     */
    public static void reset() {
        TMLog.ed(FileLocator.class, "reset");
        rootFolder = null;
        // subPath is cleared as well, so later lookups resolve against the bare external files dir
        // until it is set again.
        ReaderApplication.subPath = "";
        map.clear();
    }


    public static File getpathForPdf(String path) {
        TMLog.ed(FileLocator.class, "getpathForPdf");
        // Resolves a file inside the PDF folder of the current publication, with the reader
        // activity as the context.
        return getPathForUrl(PDF_FOLDER + path, getCurrentActivity(), 999, 0, 0, false);
    }
}
