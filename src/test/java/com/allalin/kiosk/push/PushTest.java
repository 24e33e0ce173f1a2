/*
 * Checks the kiosk's push setup under Robolectric: starting the store registers for push, and a
 * received push message becomes a notification. The push state is read back from the "PushManager"
 * shared preferences, and the platform's registrations are counted in Kiosk.log. The second test
 * sets the stored expiry time by hand to show when a saved registration id is reused and when a
 * new one is fetched.
 */
package com.allalin.kiosk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

	/**
	 * Each test runs between Kiosk.startPlatform and Kiosk.stop.
	 */
	@Before
	public void platform() throws Exception {
		Kiosk.startPlatform();
	}

	@After
	public void stop() {
		Kiosk.stop();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PushManager", Context.MODE_PRIVATE);
	}

	/**
	 * The limit -1 keeps trailing empty pieces, so a match at the very end of the log still
	 * counts: "x platform: registerDevice y platform: registerDevice" splits into 3 pieces, giving
	 * 2.
	 */
	private static int registrations() {
		return Kiosk.log.toString().split("platform: registerDevice", -1).length - 1;
	}

	@Test
	public void theStoreRegistersForPushAndAPushMessageShowsANotificationThatOpensTheStore() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		String token = prefs().getString("registration_id", "");
		assertTrue(token, token.startsWith("406123456789:"));
		assertEquals(token, PlistProperties.getPushToken());
		assertTrue(Kiosk.log.toString(), Kiosk.log.toString().contains("token=" + token + ", uuid=" + DeviceUtil.getUUID(kiosk).replace("-", "")));

		// The GCM receive action goes to the app's own package; the 300 ms pass lets the
		// notification be posted before index 0 is read.
		kiosk.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(kiosk.getPackageName()).putExtra("alert", "A new issue is out"), null);
		Kiosk.pass(300);
		Notification shown = shadowOf(kiosk.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("A new issue is out", shown.extras.getString("android.text"));
		assertEquals(KioskActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theRegistrationIdIsKeptForAWeekThenGoogleIsAskedAgain() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		long expiry = prefs().getLong("onServerExpirationTimeMs", 0);
		// Subtracting 60000 ms allows up to a minute between storing the expiry and this check.
		assertTrue(expiry > System.currentTimeMillis() + PushManager.REGISTRATION_EXPIRY_TIME_MS - 60000);

		// kept: the device is registered with the platform again under the same id, GCM is not asked
		PushManager.initPush(kiosk, DeviceUtil.getUUID(kiosk));
		Kiosk.pass(1000);
		// One registration comes from Kiosk.start and one from this initPush.
		assertEquals(2, registrations());
		assertEquals(expiry, prefs().getLong("onServerExpirationTimeMs", 0));

		// expired: GCM gives an id again, kept for another week
		prefs().edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).apply();
		PushManager.initPush(kiosk, DeviceUtil.getUUID(kiosk));
		Kiosk.pass(1000);
		assertTrue(prefs().getLong("onServerExpirationTimeMs", 0) > expiry);
	}
}
