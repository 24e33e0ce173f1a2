/*
 * Turns each push broadcast that carries an "alert" text into a status bar notification titled
 * with the app name. Tapping it opens KioskActivity as the only activity in a new task. The
 * notification is always posted under id 0, so a newer push replaces one still showing.
 */
package com.allalin.kiosk.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

public class PushBroadcastReceiver extends BroadcastReceiver {

    static final String TAG = "com.allalin.kiosk.push.PushBroadcastReceiver";
    Context ctx;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    @Override
    public void onReceive(Context context, Intent intent) {
        TMLog.i(getClass(), "onReceive message ");
        Bundle bundle = intent.getExtras();
        // Only the "alert" extra is read. When it is absent no notification is shown, but the
        // result code is still set.
        String message = bundle.getString("alert");

        if (message != null) {
            showNotification(context, message);
        }

        setResultCode(Activity.RESULT_OK);
    }
    
    private void showNotification(Context c, String alert) {

        Intent intent = new Intent(c, KioskActivity.class);

        // NEW_TASK is required to start an activity from outside an activity. CLEAR_TASK drops
        // whatever the task held, so KioskActivity starts alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Request code 0 and no flags mean every notification shares the same PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, 0);

        mBuilder = new NotificationCompat.Builder(c);
        mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setContentTitle(c.getResources().getString(R.string.app_name));
        if (!TextUtils.isEmpty(alert)) {
            mBuilder.setContentText(alert);
        }
        mBuilder.setSubText("");

        // Issues the notification
        mNotificationManager.notify(0, mBuilder.build());
    }
}
