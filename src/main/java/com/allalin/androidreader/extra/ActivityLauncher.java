package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.ErrorActivity;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.pdf.PdfActivity;

import java.io.File;

/**
 * Contains methods used for launching activities from other activities/parts of the app
 */
public class ActivityLauncher {


    /**
     * Launches the Twixl Reader application in the magazine issue mode
     */
    public static void launchMagazineIssue(Activity c) {
        // Extra logging
        TMLog.ed(ActivityLauncher.class, "launchMagazineIssue");

        // Restarts the reader as a magazine app in a fresh task.
        launchByType(c, "magazine");
    }

    /**
     * Launches the Twixl Reader application in the single issue mode
     */
    public static void launchSingleIssue(Activity c) {
        // Extra logging
        TMLog.ed(ActivityLauncher.class, "launchSingleIssue");

        launchByType(c, "single");
    }

    /**
     * Launch the phone call from a phone number string
     */
    public static void launchCall(Context c, String number) {
        // Extra logging
        TMLog.ed(ActivityLauncher.class, "launchCall");

        // replaceAll rewrites every occurrence, not just the scheme. For example, "callto:0123"
        // becomes "tel:0123".
        number = number.replaceAll("callto", "tel");
        Uri uri = Uri.parse(number);
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        c.startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }

    // ------------------------------------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------------------------------------

    /**
     * Starts a new activity for specified app type in a cleared task.
     *
     * @param activity Calling activity.
     * @param appType  App type ("magazine" or "single").
     */
    private static void launchByType(Activity activity, String appType) {
        // Both the magazine and single variants go through this one path, so they share the same
        // flags.
        TMLog.ed(ActivityLauncher.class, "launchByType");

        // Launch new activity in a fresh task, without animation
        Intent intent = new Intent(activity, TwixlReaderAndroidActivity.class);
        intent.putExtra("appType", appType);
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they remove every activity
        // in the existing task, so the reader starts over with only this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Must follow startActivity to suppress the closing transition of the calling activity.
        // NO_ANIMATION only covers the new one.
        activity.overridePendingTransition(0, 0);
    }


    // ------------------------------------------------------------------------------------------------------
    // Launchers
    // ------------------------------------------------------------------------------------------------------

    /**
     * Launches the Share element
     */
    public static void launchShare(Context c, String title, Uri imageUri, String text) {
        TMLog.ed(ActivityLauncher.class, "launchShare");

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        // Without an image only the text is shared.
        if (imageUri != null) {
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        // A wildcard type keeps both text and image targets in the chooser.
        share.setType("*/*");
        // Going through the chooser shows the picker even when the user has set a default app.
        c.startActivity(Intent.createChooser(share, title));
    }

    /**
     * Launches the email composing activity for specified email address.
     */
    public static void launchMail(Context c, String url) {
        TMLog.ed(ActivityLauncher.class, "launchMail");

        // Verify the specified URL is valid
        if (!MailTo.isMailTo(url)) {
            TMLog.e(ActivityLauncher.class, "Invalid mailto link: " + url);
            return;
        }

        MailTo parsedUri = MailTo.parse(url);

        // Create intent and set its properties from the parsed URL
        Intent i = new Intent(Intent.ACTION_SEND);
        // "message/rfc822" limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { parsedUri.getTo() });
        if (parsedUri.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[] { parsedUri.getCc() });
        i.putExtra(Intent.EXTRA_SUBJECT, parsedUri.getSubject());
        i.putExtra(Intent.EXTRA_TEXT, parsedUri.getBody());

        // Launch the composing activity
        try {
            // The chooser has no title. If no app can take the intent, the error is only logged.
            c.startActivity(Intent.createChooser(i, ""));
        } catch (android.content.ActivityNotFoundException ex) {
            TMLog.e(ActivityLauncher.class, ex);
        }
    }

    /**
     * Launches an external browser for the URL specified.
     */
    public static void launchBrowser(Context context, String url) {
        TMLog.ed(ActivityLauncher.class, "launchBrowser");

        // Strip the external browser parameter from the query if it exists
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (!(key + "=" + uri.getQueryParameter(key)).equalsIgnoreCase(UIWebview.EXTERNAL_BROWSER_STRING))
                uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
        }
        // Launch browser
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
        context.startActivity(browserIntent);
    }

    /**
     * Lauches the pdf viewer
     */
    public static void launchPdfViewer(TwixlReaderAndroidActivity context, File file) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");

        // A null file does nothing.
        if (file != null) {
            // The path has no scheme, so the parsed Uri's path is the file path itself.
            String url = file.toString();
            launchPdfViewer(context, Uri.parse(url));
        }
    }

    /**
     * Lauches the pdf viewer
     */
    public static void launchPdfViewer(TwixlReaderAndroidActivity context, String source) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
        // webresource URLs are mapped to a local path; any other source is passed through
        // unchanged.
        String filesource = TMFile.getPdfviewUrl(source);
        launchPdfViewer(context, Uri.parse(filesource));
    }

    /**
     * Lauches the pdf viewer
     */
    private static void launchPdfViewer(TwixlReaderAndroidActivity context, Uri uri) {
        TMLog.ed(ActivityLauncher.class, "launchPdfViewer");

        try {
            Intent intent = new Intent(context, PdfActivity.class);
            // PdfActivity receives the path and the file name separately, with an empty password.
            intent.putExtra("path", uri.getPath());
            intent.putExtra("pdfName", uri.getLastPathSegment());
            intent.putExtra("pdfPassword", "");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lauches the Twixl Reader error activity
     */
    public static void launchError(Activity c, String text) {
        TMLog.ed(ActivityLauncher.class, "launchError");

        ErrorActivity.start(c, text);
    }

}
