package com.allalin.androidreader.tasks;

import android.os.AsyncTask;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

/**
 * Downloads a linked PDF to FileLocator.getpathForPdf(name), then opens it in the PDF viewer.
 */
public class DownloadPdfTask extends AsyncTask<Void, Integer, File> {
	// Behaviour comes with the PDF issue.

	private TwixlReaderAndroidActivity activity;
	private String url;

	/** whether a download of this url is running */
	public static boolean tasksRunning(String url) {
		TMLog.ed(DownloadPdfTask.class, "tasksRunning");
		return false;
	}

	public DownloadPdfTask(TwixlReaderAndroidActivity act, String url) {
		this.activity = act;
		this.url = url;
	}

	/** starts the download on the thread pool */
	public void executeToPool() {
		TMLog.ed(getClass(), "executeToPool");
	}

	@Override
	protected File doInBackground(Void... params) {
		return null;
	}
}
