/*
 * Runs the kiosk's main screen, with a grid of issues, a drawer of categories and an options menu,
 * and listens for issue taps, category picks and purchase results. onCreate builds the views and
 * calls IAPManager.takeoff, which on non-Kindle devices comes back to loadInventory. That task's
 * results pass through IAPManager.queryInventory for prices and owned items, then to
 * onInventoryFinished, which refills the grid, the drawer and the menu. Picking a category stores
 * it and runs takeoff again.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.adapter.IProductSelectedListener;
import com.allalin.kiosk.adapter.KioskAdapter;
import com.allalin.kiosk.adapter.KioskMenuAdapter;
import com.allalin.kiosk.analytics.AnalyticsReceiver;
import com.allalin.kiosk.analytics.TMAnalytics;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.kiosk.adapter.SubscriptionsAdapter;
import com.allalin.kiosk.dialogs.DebugDialog;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.dialogs.PublicationDetailDialog;
import com.allalin.kiosk.push.PushManager;
import com.allalin.androidreader.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * The kiosk app's home: the store's issues in a grid, the platform's categories in a side menu, an
 * issue's detail on a tap.
 */
public class KioskActivity extends AppCompatActivity implements IProductSelectedListener,
		KioskMenuAdapter.MenuItemSelectedListener, IAPManager.PurchaseListener {

	/**
	 * Set on each onCreate and never cleared, so it refers to the most recently created instance;
	 * showGridView does nothing while it is still null.
	 */
	public static KioskActivity mKioskActivityActivity;
	/**
	 * Replaced by each onCreate, like the activity reference above.
	 */
	public static KioskAdapter adapter;

	/**
	 * Handed to the grid's adapter in onCreate; onInventoryFinished clears and refills this same
	 * list instead of replacing it.
	 */
	private final ArrayList<Product> mProducts = new ArrayList<Product>();
	/**
	 * Refilled with each inventory. Whether it is empty decides if the options menu offers the
	 * subscriptions dialog, which lists it.
	 */
	private final ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private KioskMenuAdapter menuAdapter;
	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private GridView gridView;
	private TextView tvMessage;
	/** The platform's name of the category that shows only downloaded issues. */
	private String downloadedCategory = "";
	/** Stores the reader's tm-analytics broadcasts through the analytics content provider. */
	private final AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		mKioskActivityActivity = this;
		KioskLocation.kioskActivityActivity = this;
		KioskUtil.setOrientationAndWidthHeight(this);
		setContentView(R.layout.kiosk);

		int backgroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1);
		int foregroundColor = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);

		toolbar = (Toolbar) findViewById(R.id.kioskToolbar);
		toolbar.setBackgroundColor(backgroundColor);
		toolbar.setTitleTextColor(foregroundColor);
		toolbar.setSubtitleTextColor(foregroundColor);
		toolbar.setSubtitle(KioskUtil.getSelectedCategory(this));
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.kioskDrawerLayout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
		drawerToggle.getDrawerArrowDrawable().setColor(foregroundColor);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		RecyclerView menu = (RecyclerView) findViewById(R.id.kioskMenu);
		menu.setLayoutManager(new LinearLayoutManager(this));
		menu.setBackgroundColor(backgroundColor);
		menuAdapter = new KioskMenuAdapter(this);
		menuAdapter.setBackgroundColor(backgroundColor);
		menuAdapter.setForegroundColor(foregroundColor);
		menu.setAdapter(menuAdapter);

		gridView = (GridView) findViewById(R.id.gvKiosk);
		tvMessage = (TextView) findViewById(R.id.tvKioskMessage);
		// With this, tvMessage shows whenever the grid has no items, so its text serves as the
		// loading, error and no-issues notice.
		gridView.setEmptyView(tvMessage);
		adapter = new KioskAdapter(this, R.layout.gridcell, mProducts, this);
		gridView.setAdapter(adapter);

		// Must stay after the grid and message views are set up: on non-Kindle devices takeoff
		// calls loadInventory right away, and that writes to tvMessage.
		IAPManager.takeoff(this, this);

		TMAnalyticsContentProvider.init(getPackageName());
		// Registered here and removed in onDestroy; the two calls must stay paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(analyticsReceiver, new IntentFilter(Analytics.TM_ANALYTICS_SCHEME));
		TMAnalytics.setup(getApplicationContext());
		// On the first run this call also creates and stores the installation id and the install
		// date.
		PushManager.initPush(this, DeviceUtil.getUUID(this));
	}

	/** Each time the store shows, what the reader recorded goes to the platform (and every ten minutes after). */
	@Override
	protected void onResume() {
		super.onResume();
		TMLog.ed(getClass(), "onResume");
		TMAnalytics.dispatch(this, false);
	}

	@Override
	protected void onDestroy() {
		TMLog.ed(getClass(), "onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsReceiver);
		super.onDestroy();
	}

	/**
	 * Asks the platform for the issues of the selected category; onInventoryFinished shows them.
	 */
	public void loadInventory() {
		TMLog.ed(getClass(), "loadInventory");
		// This text is visible through the empty view only while the grid is empty; a reload over
		// issues already shown keeps showing them.
		tvMessage.setText(R.string.loading);
		new InventoryTask() {
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before the background work starts, so the
				// task has the activity as its context from the start.
				mContext = KioskActivity.this;
			}

			@Override
			protected void onPostExecute(Void result) {
				// On failure nothing is cleared: issues from an earlier load stay in the grid, and
				// the error text shows only if the grid is empty.
				if (!success) {
					String message = "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code);
					TMLog.e(getClass(), message);
					tvMessage.setText(message);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!mStoreTitle.isEmpty()) {
					setTitle(mStoreTitle);
				}
				if (!mSupportEmail.isEmpty()) {
					ReaderApplication.supportEmail = mSupportEmail;
				}
				// Kept for deleteProduct, which compares it with the selected category.
				downloadedCategory = mCategoriesDownloadTitle;
				// Runs before onInventoryFinished, so prices and purchased states are already set
				// on the issues when the grid is redrawn.
				IAPManager.queryInventory(KioskActivity.this, mProducts, mSubscriptions, KioskActivity.this);
				onInventoryFinished(mProducts, mSubscriptions, mCategories);
			}
		}.execute();
	}

	public void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories) {
		TMLog.ed(getClass(), "onInventoryFinished");
		// Copies, since the inventory's own collections are refilled by its next run.
		mProducts.clear();
		mProducts.addAll(products.values());
		// Replaces the loading or error text; it shows only if the new inventory is empty.
		tvMessage.setText(R.string.noissues);
		adapter.notifyDataSetChanged();
		menuAdapter.setMenuItem(new ArrayList<String>(categories), this);
		mSubscriptions.clear();
		mSubscriptions.addAll(subscriptions);
		// Comes after mSubscriptions is refilled, because onCreateOptionsMenu reads it to decide
		// on the subscriptions entry.
		invalidateOptionsMenu();
		showGridView(0);
	}

	/**
	 * Brings the grid back, scrolled to the given issue.
	 */
	public static void showGridView(int position) {
		TMLog.ed(KioskActivity.class, "showGridView");
		if (mKioskActivityActivity != null) {
			mKioskActivityActivity.drawerLayout.closeDrawers();
			mKioskActivityActivity.gridView.setSelection(position);
		}
	}

	@Override
	public void itemSelected(Product p) {
		TMLog.ed(getClass(), "itemSelected");
		new PublicationDetailDialog(this, p, KioskUtil.haveNetworkConnection(this));
	}

	@Override
	public void menuItemSelected(String category) {
		TMLog.ed(getClass(), "menuItemSelected");
		// The choice is stored first because takeoff's inventory load asks for the issues of the
		// selected category. takeoff may also show the sign-in form again.
		KioskUtil.setSelectedCategory(this, category);
		toolbar.setSubtitle(category);
		drawerLayout.closeDrawers();
		IAPManager.takeoff(this, this);
	}

	/**
	 * Called on the UI thread when an issue is downloaded and unpacked.
	 */
	public void productDownloadCompleted(Product product) {
		TMLog.ed(getClass(), "productDownloadCompleted");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes a downloaded issue; the downloaded category no longer lists it.
	 */
	public void deleteProduct(Product product) {
		TMLog.ed(getClass(), "deleteProduct");
		product.delete();
		// The issue leaves the grid only while the downloaded category is shown; in any other
		// category it stays and is redrawn. An empty downloadedCategory, as before the first
		// successful load, never matches.
		if (!downloadedCategory.isEmpty() && downloadedCategory.equalsIgnoreCase(KioskUtil.getSelectedCategory(this))) {
			adapter.removeProduct(product);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.kioskDebug, Menu.NONE, R.string.debug).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Rebuilt by invalidateOptionsMenu after each inventory; the debug item is always added.
		if (!mSubscriptions.isEmpty()) {
			menu.add(Menu.NONE, R.id.kioskSubscriptions, Menu.NONE, R.string.subscriptions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (!PlistProperties.getEntitlementsUrl().isEmpty()) {
			// No stored token means no one is signed in, so the sign-in title is used; otherwise
			// the log-out title is used.
			String title = KioskUtil.getEntitlementsToken(this).isEmpty() ? PlistProperties.getEntitlementsButtonTitle() : PlistProperties.getEntitlementsButtonLogoutTitle();
			menu.add(Menu.NONE, R.id.kioskEntitlements, Menu.NONE, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.kioskDebug) {
			new DebugDialog(this).show();
			return true;
		}
		if (item.getItemId() == R.id.kioskSubscriptions) {
			new AlertDialog.Builder(this).setTitle(R.string.subscriptions)
					.setAdapter(new SubscriptionsAdapter(this, R.layout.subscription_cell, R.id.tvSubscriptionTitle, mSubscriptions), null).show();
			return true;
		}
		if (item.getItemId() == R.id.kioskEntitlements) {
			EntitlementsDialog.show(this, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPurchasedFinished(Purchase purchase, Product product) {
		TMLog.ed(getClass(), "onPurchasedFinished");
		// On the Google Play path, IAPManager has already stored the receipt and the purchased
		// status, so a redraw is enough to show it.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPurchasedFinished(Purchase purchase, Subscription subscription) {
		TMLog.ed(getClass(), "onPurchasedFinished");
	}

	@Override
	public void onPurchasedFailed(IabResult result) {
		TMLog.ed(getClass(), "onPurchasedFailed");
		Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * The store says the user owns the issue (restored at takeoff): its status shows it.
	 */
	@Override
	public void onAlreadyPurchased(Product product) {
		TMLog.ed(getClass(), "onAlreadyPurchased " + product.getIdentifier());
		adapter.notifyDataSetChanged();
	}
}
