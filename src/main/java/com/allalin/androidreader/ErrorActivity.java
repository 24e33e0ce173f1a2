/*
 * Shows an error message passed in the launching Intent on a screen coloured with the navigation
 * bar colours from the plist properties, and lets the user email a problem report with the log
 * file attached. Callers go through start, which puts the message under EXTRA_MESSAGE, replaces
 * the current task and finishes the calling screen when it is one of the two reader activities.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

public class ErrorActivity extends Activity {

    /**
     * Written only by start and read only in onCreate, so both sides use the same key.
     */
    private static final String EXTRA_MESSAGE = "extraErrorMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");

        setContentView(R.layout.error_layout);

        //Message
        TextView errorTextView = (TextView) findViewById(R.id.errorLayoutMessage);
        // A missing extra yields null, which leaves the message view empty.
        errorTextView.setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        //Button
        Button buttonReport = (Button) findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAProblem();
            }
        });

        initTopbar();
    }

    /**
     * Init Topbar
     */
    private void initTopbar() {
        TMLog.ed(getClass(), "initTopbar");

        String navigationBarBackgroundColor = PlistProperties.getNavigationBarBackgroundColor();
        String navigationBarForegroundColor = PlistProperties.getNavigationBarForegroundColor();

        // Opacity 1.0 requests fully opaque colours for the bar background and title text.
        int backgroundColor = Util.getColorFromStringWithOpacity(navigationBarBackgroundColor, 1.0);
        int foregroundColor = Util.getColorFromStringWithOpacity(navigationBarForegroundColor, 1.0);

        View errorTopbar = findViewById(R.id.errorTopbar);
        errorTopbar.setBackgroundColor(backgroundColor);

        TextView errorTopbarText = (TextView)findViewById(R.id.errorTopbarAppName);
        errorTopbarText.setTextColor(foregroundColor);
    }

    /**
     * Show a Error message
     */
    public static void start(Activity activity, String error) {
        TMLog.ed(ErrorActivity.class, "start");
        TMLog.e(ErrorActivity.class, error);
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, error);
        // FLAG_ACTIVITY_CLEAR_TASK takes effect only with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Clearing the task removes the screens behind the error screen, so Back leaves the app
        // instead of returning to them.
        activity.startActivity(intent);
        //Only finish if the previous activity was one of these.
        if(activity instanceof LandingActivity || activity instanceof TwixlReaderAndroidActivity) {
            activity.finish();
        }
    }

    /**
     * Report a Problem
     */
    private void reportAProblem() {
        // The logger is flushed before the log file is attached below, so the report includes the
        // latest entries.
        TMLog.flush();
        TMLog.i(getClass(), "Sending support email: " + ReaderApplication.supportEmail);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ReaderApplication.supportEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report a problem: " + getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion());

        //Attach the log file
        File logFile = new File(ReaderApplication.getAppContext().getExternalFilesDir(null), "twixl-publisher.log");
        Uri uri = Uri.parse("file://" + logFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.debug_report_a_problem)));
        } catch (ActivityNotFoundException ex) {
            TMLog.e(getClass(), "There are no email clients installed.", ex);
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
