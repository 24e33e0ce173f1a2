package com.allalin.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.platform.PlatformServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

/** Test helper: the platform stand-in on a copy of its issues, and the kiosk app started against it. */
public class Kiosk {

	/** The stand-in's issues (a copy) and what it logged. */
	public static File data;
	public static ByteArrayOutputStream log;
	static HttpServer server;

	/** Starts the platform stand-in on a free port and points the app's settings at it. */
	public static void startPlatform() throws Exception {
		// A fresh copy per test, so what one test changes never reaches the stubs folder or the
		// next test.
		data = Files.createTempDirectory("platform").toFile();
		FileUtils.copyDirectory(new File("stubs/platform/data"), data);
		log = new ByteArrayOutputStream();
		// Port 0 picks a free port. The PrintStream flushes at once, so the log can be read
		// straight after a call.
		server = PlatformServer.start(0, data, new PrintStream(log, true));
		set("proPlatformUrl", "http://localhost:" + server.getAddress().getPort() + "/");
		set("entitlementsUrl", "http://localhost:" + server.getAddress().getPort() + "/entitlements");
	}

	/** A server of the test's own on a free port that answers every call with the body; the settings point at it. */
	public static void serve(byte[] body) throws Exception {
		// Takes the place of the server that stop() will shut down.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		set("proPlatformUrl", "http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static void stop() {
		if (server != null) server.stop(0);
		// Cleared, so a second stop finds nothing to stop.
		server = null;
	}

	/** Changes one of the app's settings. */
	public static void set(String key, Object value) {
		// The map is copied before the put, so whoever holds the old map keeps seeing it
		// unchanged.
		ReaderApplication.properties = new HashMap<String, Object>(ReaderApplication.properties);
		ReaderApplication.properties.put(key, value);
	}

	/** Starts the app as the launcher does and waits for the store. */
	public static KioskActivity start() throws Exception {
		// a phone's networks have type names; Robolectric's have none
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		// mTypeName is private, so it is reached through reflection.
		typeName.setAccessible(true);
		for (NetworkInfo ni : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			typeName.set(ni, ConnectivityManager.getNetworkTypeName(ni.getType()));
		}
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// The landing screen starts the kiosk; its intent is taken so the kiosk starts with the
		// launcher's extras.
		Intent next = shadowOf(landing).getNextStartedActivity();
		KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, next).setup().get();
		pass(1500);
		return kiosk;
	}

	/** Lets the main looper and background tasks run for a while. */
	public static void pass(long ms) throws Exception {
		// Real sleeps let background threads work, and idleFor moves the main looper's clock so
		// posted work runs. pass(1500) is 30 steps; pass(70) rounds up to 2 steps, or 100 ms.
		for (long left = ms; left > 0; left -= 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The grid cell of the issue at that position. */
	public static View cell(KioskActivity kiosk, int position) {
		GridView grid = kiosk.findViewById(R.id.gvKiosk);
		// getChildAt takes the index among visible cells: position 5 with first visible 3 is child
		// 2.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** Gives an issue's folder the files of a download of that version, as the kiosk keeps them. */
	public static void downloaded(String id, String version) throws Exception {
		File issue = new File(data, id), folder = new File(KioskLocation.getKioskRootFolder(), id + "/publication");
		// A PDF issue is a single file; any other issue copies its whole publication folder.
		if (new File(issue, "publication.pdf").isFile()) FileUtils.copyFileToDirectory(new File(issue, "publication.pdf"), folder);
		else FileUtils.copyDirectory(new File(issue, "publication"), folder);
		// The marker is named after the version, for example "1.version".
		new File(folder, version + ".version").createNewFile();
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The click posts its handler, so the looper is idled before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
