/*
 * Shows a debug dialog with the app name, framework version and build, and an editable device
 * name. Pressing the register button saves the name if it is long enough, then starts
 * RegisterDeviceTask with the push token, device UUID and install date, and closes the dialog. The
 * builder takes KioskActivity.mKioskActivityActivity as its context while the layout inflates from
 * the given context, so that activity field must be set before show runs.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

public class DebugDialog implements View.OnClickListener
{
	private Context mContext;
	
	private EditText etDeviceName;
	private TextView tvAppName;
	/**
	 * Assigned in show, so onClick can dismiss the dialog only after show has built it.
	 */
	private AlertDialog alert;
	
	public DebugDialog(Context inContext)
	{
		this.mContext = inContext;
	}
	
	public void show()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(KioskActivity.mKioskActivityActivity);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View debuglayout = inflater.inflate(R.layout.debug_layout, null);
		
		builder.setView(debuglayout);
		
		this.tvAppName = (TextView) debuglayout.findViewById(R.id.tvDebugAppName);
		this.tvAppName.setText( (this.mContext.getResources().getString(R.string.app_name) + " (framework " + PlistProperties.getTwixlPublisherVersion() + " build " + PlistProperties.getTwixlPublisherBuild() + ")") );
		
		this.etDeviceName = (EditText) debuglayout.findViewById(R.id.etDeviceName);
		this.etDeviceName.setText(KioskUtil.getDeviceName(this.mContext));
		
		Button bRegister = (Button) debuglayout.findViewById(R.id.bRegisterDevice);
		bRegister.setOnClickListener(this);
		
		this.alert = builder.create();
		this.alert.show();		
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.bRegisterDevice)
		{
			// The device name is stored before the task is created, so a rejected name starts no
			// registration and keeps the dialog open.
			if (this.saveDeviceName())
			{
				RegisterDeviceTask sendRegId = new RegisterDeviceTask(PlistProperties.getPushToken(), DeviceUtil.getUUID(this.mContext), KioskUtil.getInstallDate(this.mContext), this.mContext, true);
				sendRegId.execute();
				
				if (alert != null)
				{
					alert.dismiss();
				}
			}
		}
	}
	
	private boolean saveDeviceName()
	{
		boolean saved = false;
		
		String deviceName = etDeviceName.getText().toString();
		// Names shorter than 3 characters are rejected with a toast. For example, "ab" fails and
		// "abc" is saved. Spaces count toward the length.
		if (deviceName.length() < 3) 
		{
			Toast.makeText(this.mContext, R.string.devicenameerror, Toast.LENGTH_SHORT).show();
		}
		else
		{
			KioskUtil.setDeviceName(this.mContext, deviceName);
			saved  = true;
		}
		
		return saved;
	}
}
