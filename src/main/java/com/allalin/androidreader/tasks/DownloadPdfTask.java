package com.allalin.androidreader.tasks;

import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a linked PDF to FileLocator.getpathForPdf(name), then opens it in the PDF viewer.
 */
public class DownloadPdfTask extends AsyncTask<Void, Integer, File> {

	private static final int TIMEOUT_MS = 30000;

	/** the urls whose download is running */
	private static Set<String> runningUrls = Collections.synchronizedSet(new HashSet<String>());

	private TwixlReaderAndroidActivity activity;
	private String url;
	private File file;

	/** whether a download of this url is running */
	public static boolean tasksRunning(String url) {
		// True from executeToPool until onPostExecute or onCancelled runs.
		TMLog.ed(DownloadPdfTask.class, "tasksRunning");
		return runningUrls.contains(url);
	}

	public DownloadPdfTask(TwixlReaderAndroidActivity act, String url) {
		this.activity = act;
		this.url = url;
		// Only the url's last path segment names the file, so two urls ending in the same name
		// share one file.
		this.file = FileLocator.getpathForPdf(FilenameUtils.getName(url));
	}

	/** starts the download on the thread pool */
	public void executeToPool() {
		TMLog.ed(getClass(), "executeToPool");
		// The set is synchronized: entries are added on the calling thread and removed in
		// onPostExecute or onCancelled. The url is added before the task starts so tasksRunning is
		// true at once.
		runningUrls.add(url);
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected File doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		try {
			// 30 seconds each for connecting and for reading.
			FileUtils.copyURLToFile(new URL(url), file, TIMEOUT_MS, TIMEOUT_MS);
			return file;
		} catch (Exception e) {
			// A broken download leaves no file behind, so the next tap downloads again.
			TMLog.e(getClass(), "Could not download " + url, e);
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		TMLog.ed(getClass(), "onPostExecute");
		// Removed whether or not the download worked, so a failed url can be tapped again.
		runningUrls.remove(url);
		if (result != null) {
			ActivityLauncher.launchPdfViewer(activity, result);
		}
	}

	@Override
	protected void onCancelled(File result) {
		// A cancelled task skips onPostExecute, so the url is released here too.
		runningUrls.remove(url);
	}
}
