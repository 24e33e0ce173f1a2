/*
 * Builds and shows, during construction, a dialog with a product's title, description, tagline and
 * size, and cover image. The positive button's label depends on price, download state and version,
 * and that button passes the product to DownloadHandler.readBuyDownloadItem. The negative button
 * closes the dialog. A delete button that calls KioskActivity.deleteProduct is added only for a
 * downloaded product that is not currently downloading. The dialog is kept in a static field, so
 * show() redisplays the most recently built one.
 */
package com.allalin.kiosk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;

public class PublicationDetailDialog implements DialogInterface.OnClickListener
{
	private final Activity mActivity;
	private final Product mProduct;
	private final DownloadHandler downloadHandler;
	private boolean mIsOnline;
		
	/**
	 * Shared across instances, and replaced each time a new dialog is built.
	 */
	public static AlertDialog alertDialog;

	public PublicationDetailDialog(Activity activity, Product product, boolean isOnline)
	{
		this.mProduct = product;
		this.mActivity = activity;
		this.mIsOnline = isOnline;
		
		// The handler gets the same online flag that decides the button label below.
		this.downloadHandler = new DownloadHandler(activity, isOnline);
		
		LocalyticsHelper.tagScreen("IssueDetails");

		// The dialog is already on screen once the constructor returns.
		this.initGui();
	}

	private void initGui()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
		View alertLayout = LayoutInflater.from(this.mActivity).inflate(R.layout.publication_detail_dialog, null);

		TextView textViewTitle = (TextView) alertLayout.findViewById(R.id.textViewPublicationTitle);
		TextView textViewDescription = (TextView) alertLayout.findViewById(R.id.textViewPublicationDetail);
		TextView textViewSizeAndDate = (TextView) alertLayout.findViewById(R.id.textViewPublicationSizeAndDate);
		ImageView imageViewCover = (ImageView) alertLayout.findViewById(R.id.imageViewPublicationCover);

		textViewTitle.setText(this.mProduct.getTitle());
		textViewDescription.setText(this.mProduct.getDescription());
		// For example, tagline "Spring" and size "12 MB" show as "Spring • 12 MB".
		textViewSizeAndDate.setText(String.format("%s \u2022 %s", mProduct.getTagline(), mProduct.getFileSize()));

		File imageUrl = mProduct.getImageUrl();
		// Without a cover file, the image view keeps whatever the layout gives it.
		if (imageUrl != null) 
		{
			Picasso.with(mActivity)
			.load(imageUrl)
			.into(imageViewCover);
		}

		builder.setView(alertLayout);

		PublicationDetailDialog.alertDialog = builder.create();
		PublicationDetailDialog.alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getDownloadBuyText(), this);
		PublicationDetailDialog.alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.mActivity.getString(R.string.done), this);
		// An issue that is still downloading is treated like one not yet downloaded, so it cannot
		// be deleted mid-download.
		if (this.mProduct.downloaded() && !DownloadHandler.isBusyDownloading(this.mProduct.getIdentifier()))
		{
			PublicationDetailDialog.alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.mActivity.getString(R.string.delete), this);
		}
		PublicationDetailDialog.alertDialog.show();
	}

	/**
	 * Return the corresponding text for the dialog
	 * 
	 * @return String
	 */
	private String getDownloadBuyText()
	{
		String text = "";
		
		// Free items say download and paid ones show the buy text followed directly by the price.
		// An active download keeps this label even when a copy exists.
		if(!this.mProduct.downloaded() || DownloadHandler.isBusyDownloading(this.mProduct.getIdentifier()))
		{
			if(this.mProduct.isFree())
			{
				text = this.mActivity.getResources().getString(R.string.download);
			}
			else
			{
				text =  this.mActivity.getResources().getString(R.string.buy) + this.mProduct.getPrice();
			}
		}
		else
		{
			String serverversion = this.mProduct.getVersion();
			String downloadedversion = this.mProduct.getDownloadedPublicationVersion();
			
			// Both version strings are needed here. The downloaded version must be non-null, since
			// equals is called on it.
			if(!downloadedversion.equals(serverversion))
			{
				// Offline, an outdated copy can still be read, so the label falls back to read
				// rather than update.
				if(this.mIsOnline)
				{
					text = this.mActivity.getResources().getString(R.string.update);
				}
				else
				{
					text = this.mActivity.getResources().getString(R.string.read);
				}
			}
			else
			{
				text = this.mActivity.getResources().getString(R.string.read);
			}
		}
		
		return text;
	}

	public void show() 
	{
		if (PublicationDetailDialog.alertDialog != null)
		{
			PublicationDetailDialog.alertDialog.show();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
			case DialogInterface.BUTTON_NEGATIVE :
				dialog.dismiss();
				
				break;
			
			case DialogInterface.BUTTON_POSITIVE :
				// The label only shows the product's state, and the handler receives the product
				// and makes its own choice.
				this.downloadHandler.readBuyDownloadItem(this.mProduct);
				
				break;

			case DialogInterface.BUTTON_NEUTRAL :
				KioskActivity.mKioskActivityActivity.deleteProduct(this.mProduct);

				break;
		}
	}
}
