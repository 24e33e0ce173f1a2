/*
 * Shows the entitlements sign-in form from a web page in a dialog and acts on the custom "tp-"
 * scheme links that page opens. One static alert is shared: show dismisses any earlier dialog
 * before creating a new one, and the close path and dismiss act on whichever is current. A sign-in
 * link reopens the form, and close or clear-token links dismiss it and restart the in-app purchase
 * setup. Other URLs that carry a "do" query parameter either start EntitlementsSignupTask or are
 * reloaded in the WebView.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

public class EntitlementsDialog
{
	/**
	 * The most recently created dialog, and null before the first show.
	 */
	public static AlertDialog alert;
	
	/**
	 * handleUrls compares these with equals, so a link with any added query or path does not match
	 * them.
	 */
	public static final String ENTITLEMENTS_SIGNIN = "tp-entitlements-signin://self";
	public static final String ENTITLEMENTS_REGISTER = "tp-entitlements-register://self";
	public static final String ENTITLEMENTS_DIALOG_CLOSE = "tp-close://self";
	public static final String ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token://self";

	public static final String ACTION_SIGNIN = "signin";	

	public static void show(Context context, boolean forcedSignupForm)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
		
		// Phones use 80% of each screen dimension. Tablets get a square 80% of the shorter side,
		// for example 1200x1920 gives 960x960.
		int windowWidth = (int) (ReaderApplication.width * 0.80);
		int windowHeight = (int) (ReaderApplication.height * 0.80);					
		if(isTablet)
		{
			if(ReaderApplication.height>ReaderApplication.width)
			{
				windowWidth = (int) (ReaderApplication.width * 0.8);
				windowHeight = (int) (ReaderApplication.width * 0.8);
			}
			else
			{
				windowWidth = (int) (ReaderApplication.height * 0.8);
				windowHeight = (int) (ReaderApplication.height * 0.8);
			}
			
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View entitlementsFormLayout = inflater.inflate(R.layout.entitlements_form, null);
		
		builder.setView(entitlementsFormLayout);
		
		WebView wvSignup = (WebView) entitlementsFormLayout.findViewById(R.id.wvEntitlementsSignup);
		
		ViewGroup.LayoutParams params = wvSignup.getLayoutParams();
				
		params.width = windowWidth;
		params.height = windowHeight;
		
		wvSignup.setLayoutParams(params);
		wvSignup.getSettings().setJavaScriptEnabled(true);
		wvSignup.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
	        	// Custom scheme links are acted on here and not loaded; the WebView loads the others
	        	// itself.
	        	EntitlementsDialog.handleUrls(url, view);
	            
	            return url.startsWith("tp-");
	        }
	    });	
	    // The first page is the sign-in form, with the stored entitlements token passed as
	    // "token".
	    wvSignup.loadUrl(EntitlementsUtil.urlForAction("signin_form", "token", KioskUtil.getEntitlementsToken(context)));	    
	    
	    // A forced or required sign-in cannot be closed with back or an outside tap, so onCancel
	    // never fires in that case.
	    if (forcedSignupForm || PlistProperties.isEntitlementsRequired())
	    {
	    	builder.setCancelable(false);
	    }
	    else
	    {
	    	builder.setCancelable(true);
	    }
	    
		// Replacing the earlier dialog is how the sign-in link reopens the form without stacking a
		// second one.
		if (alert != null)
		{
			alert.dismiss();
		}
		
		alert = builder.create();
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling falls back to the grid view.
				KioskActivity.showGridView(0);
			}
		});
		alert.show();
		// The transparent background and the size are applied after show, on the window of the
		// dialog now displayed. The window is 50 pixels larger than the WebView in each dimension.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Set dialog size
		alert.getWindow().setLayout(windowWidth+50,windowHeight+50);
	}
	
	public static void handleUrls(String url, WebView webView)
	{
		// Parsed only so the "do" query parameter can be read in the fallback branch.
		Uri uri = Uri.parse(url);
        
        if (url.equals(EntitlementsDialog.ENTITLEMENTS_SIGNIN))
		{
        	EntitlementsDialog.show(KioskActivity.mKioskActivityActivity, false);
		}
        else if(url.equals(EntitlementsDialog.ENTITLEMENTS_REGISTER))
        {
        	// registration links are ignored
        }
        else if(url.equals(EntitlementsDialog.ENTITLEMENTS_DIALOG_CLOSE))
        {
        	EntitlementsDialog.closeEntitlementsDialogAndRestartInAppConfig();  
        }
        else if(url.equals(EntitlementsDialog.ENTITLEMENTS_CLEAR_TOKEN))
        {
        	KioskUtil.clearEntitlementsToken(KioskActivity.mKioskActivityActivity);
        	EntitlementsDialog.closeEntitlementsDialogAndRestartInAppConfig();        	          	
        }
		else
		{
			// A missing "do" counts as empty, and such URLs are not acted on here. For example,
			// "...?do=signin&..." hands the full URI to the signup task.
			String doAction = uri.getQueryParameter("do") == null ? "" : uri.getQueryParameter("do");
			if ( !doAction.equals("") )
			{
				if (doAction.equals(ACTION_SIGNIN))
				{
					EntitlementsSignupTask signupTask = new EntitlementsSignupTask(webView, uri);
					signupTask.execute();
					
					// After starting sign-up, the page the WebView began with is loaded again.
					EntitlementsDialog.loadUrl(webView, webView.getOriginalUrl());
				}
				else
				{
					EntitlementsDialog.loadUrl(webView, url);
				}
			}
		}
	}
	
	private static void closeEntitlementsDialogAndRestartInAppConfig()
	{
		// The dialog may not have been created when a link arrives, so a null alert is skipped
		// before the grid view is shown.
		if (EntitlementsDialog.alert != null)
		{
			EntitlementsDialog.alert.dismiss();
		}
		
    	KioskActivity.showGridView(0);
    	// restart the in-app configuration
    	IAPManager.takeoff(KioskActivity.mKioskActivityActivity, KioskActivity.mKioskActivityActivity);
	}

	/**
	 * Loads the url on the WebView's message queue instead of directly, so it can be called
	 * from within shouldOverrideUrlLoading.
	 * 
	 * @param wv
	 * @param url
	 */
	private static void loadUrl(final WebView wv, final String url)
	{
		wv.post(new Runnable()
		{
			@Override
			public void run()
			{
				wv.loadUrl(url);
			}
		});
	}
	
	public static void dismiss()
	{
		// Safe to call at any time: it does nothing if no dialog exists or the current one is
		// already hidden.
		if ( alert != null && alert.isShowing() )
		{
			alert.dismiss();
		}
	}
}
