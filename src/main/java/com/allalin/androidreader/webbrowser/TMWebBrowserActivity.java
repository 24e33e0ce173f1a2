/*
 * Full-screen in-app browser that loads the URL from the "url" intent extra into a
 * TMWebBrowserView and puts back, forward, reload and stop actions in the action bar. The view
 * reports page start, finish, error and title through TMCallbackWebView. Each loading change flips
 * isLoading and invalidates the menu, so onPrepareOptionsMenu runs again and updates the items.
 * onCreateOptionsMenu must have built the four items before onPrepareOptionsMenu touches them.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;

public class TMWebBrowserActivity extends AppCompatActivity implements TMCallbackWebView {

    private Context mContext;
    private TMWebBrowserView mWebView;

    // Actions bar menu
    private MenuItem mMenuBack;
    private MenuItem mMenuForward;
    private MenuItem mMenuReload;
    private MenuItem mMenuStop;

    /**
     * True between a start callback and the next finish or error; decides whether stop or reload
     * is shown.
     */
    private boolean isLoading = false;
    /**
     * Item ids compared in onOptionsItemSelected; each must stay distinct.
     */
    private int kPreviousMenuId = 0;
    private int kNextMenuId = 1;
    private int kReloadMenuId = 2;
    private int kStopMenuId = 3;

    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        String mURI = getIntent().getStringExtra("url");
        // Shown until the page title arrives through onReceivedTitle.
        setTitle(translate(R.string.loading));
        RelativeLayout rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(Color.WHITE);

        mWebView = new TMWebBrowserView(this);
        // Set before loadUrl so the first page's start event reaches this activity.
        mWebView.webViewCallback = this;
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(mWebView, viewParams);

        mWebView.loadUrl(mURI);

        setContentView(rootLayout, rootParams);
    }

    @Override
    protected
    void onResume() {
        super.onResume();
        // Refreshes the items against the current history and loading state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {

        // Tablets ask for the items in the bar when room allows; phones pass only the collapse
        // flag, without an if-room or always flag.
        boolean mIsTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);

        // Opacity 1.0 gives fully opaque colors.
        int mForeColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);
        int mBackColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(),1.0);

        setBarBackgroundColor(mBackColor);

        int mItemShow = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        if (!mIsTablet) mItemShow = MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;

        mMenuBack = menu.add(0, kPreviousMenuId, 0, translate(R.string.webview_back_button_title));
        mMenuBack.setIcon(R.drawable.ic_arrow_back);
        // MULTIPLY tinting multiplies each icon pixel by the foreground color.
        TMDrawableKit.setTintColor(mMenuBack.getIcon(), mForeColor);
        mMenuBack.setShowAsAction(mItemShow);

        mMenuForward = menu.add(0, kNextMenuId, 0, translate(R.string.webview_forward_button_title));
        mMenuForward.setIcon(R.drawable.ic_arrow_forward);
        TMDrawableKit.setTintColor(mMenuForward.getIcon(), mForeColor);
        mMenuForward.setShowAsAction(mItemShow);

        mMenuReload = menu.add(0, kReloadMenuId, 0, translate(R.string.webview_reload_button_title));
        mMenuReload.setIcon(R.drawable.ic_refresh);
        TMDrawableKit.setTintColor(mMenuReload.getIcon(), mForeColor);
        mMenuReload.setShowAsAction(mItemShow);

        mMenuStop = menu.add(0, kStopMenuId, 0, translate(R.string.webview_stop_button_title));
        mMenuStop.setIcon(R.drawable.ic_stop);
        TMDrawableKit.setTintColor(mMenuStop.getIcon(), mForeColor);
        mMenuStop.setShowAsAction(mItemShow);

        return true;
    }

    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu) {

        // While loading, the history buttons are dimmed and disabled and stop replaces reload;
        // otherwise back and forward follow the view's history, so on the first page back is
        // disabled.
        if (isLoading) {
            TMMenuItemKit.setEnabled(mMenuBack, false);
            TMMenuItemKit.setEnabled(mMenuForward, false);
            mMenuStop.setVisible(true);
            mMenuReload.setVisible(false);
        } else {
            TMMenuItemKit.setEnabled(mMenuBack, mWebView.canGoBack());
            TMMenuItemKit.setEnabled(mMenuForward, mWebView.canGoForward());
            mMenuStop.setVisible(false);
            mMenuReload.setVisible(true);
        }

        return true;
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem menuItem) {
        // Stays true when one of the four ids matched; any other id returns false so default
        // handling can run.
        boolean mReturn = true;

        if (menuItem.getItemId() ==  kPreviousMenuId) mWebView.goBack();
        else if(menuItem.getItemId() ==  kNextMenuId) mWebView.goForward();
        else if(menuItem.getItemId() ==  kReloadMenuId) mWebView.reload();
        else if(menuItem.getItemId() ==  kStopMenuId) mWebView.stopLoading();
        else mReturn = false;

        return mReturn;
    }

    @Override
    public
    void onReceivedTitle(final String aTitle) {
        setBarTitle(aTitle);
    }

    @Override
    public
    void onStartLoading() {
        isLoading = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public
    void onFinishedLoading() {
        isLoading = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public
    void onError(String aError) {
        // An error ends loading just as a finish does, so reload comes back in place of stop.
        isLoading = false;
        supportInvalidateOptionsMenu();
    }

    protected
    String translate(@StringRes final int aMessageId) {
        return TMTranslationKit.translate(this, aMessageId);
    }

    protected
    void setBarTitle(String aTitle) {

        // Without an action bar nothing happens; an empty title is skipped, which keeps the
        // previous one, such as the loading text.
        if (getSupportActionBar() != null) {
            Spannable text = new SpannableString(aTitle);
            if(!TextUtils.isEmpty(text)) {

                int foreground = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);
                // The span covers the whole title, so all of it takes the navigation bar
                // foreground color.
                text.setSpan(new ForegroundColorSpan(foreground), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                getSupportActionBar().setTitle(text);
            }
        }
    }

    public
    void setBarBackgroundColor(final int aColor) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(aColor));
        }

        // From Lollipop on, the translucent flag is cleared and system bar drawing is enabled,
        // which setStatusBarColor needs; the status bar is set to black whatever aColor is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window mWindow = getWindow();
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(Color.BLACK);
        }

    }
}
