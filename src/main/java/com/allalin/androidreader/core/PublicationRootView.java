/*
 * Root layout that runs an inactivity timer and, when the timer runs out, passes the configured
 * inactivity action to TpLinkUtil.tpLinkDetect. init() creates the timer, but only when both the
 * timeout and the action are set; otherwise every timer method does nothing. onResume() and each
 * touch-down restart the countdown, and onPause() cancels it.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.TpLinkUtil;

public class PublicationRootView extends RelativeLayout {

	private TwixlReaderAndroidActivity twixlReaderAndroidActivity;
	private String inactivityAction;
	private CountDownTimer timer;

	public PublicationRootView(Context context) {
		super(context);
	}
	
	public PublicationRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PublicationRootView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(TwixlReaderAndroidActivity twixlReaderAndroidActivity) {
		TMLog.ed(getClass(), "init");
		this.twixlReaderAndroidActivity = twixlReaderAndroidActivity;
		// The setting is in seconds: 120 gives 120000 ms.
		int inactivtyTimeout = PlistProperties.getInactivityTimeoutInSeconds() * 1000;
		this.inactivityAction = PlistProperties.getInactivityAction();
		
		// timer
		if (inactivtyTimeout > 0 && inactivityAction != null && !inactivityAction.isEmpty()) {
			// The timeout serves as both duration and tick interval, and the countdown starts at
			// once.
			timer = new CountDownTimer(inactivtyTimeout, inactivtyTimeout) {
				@Override
				public void onTick(long millisUntilFinished) {
					// not used
				}
				@Override
				public void onFinish() {
					// execute inactivity action
					executeInactivityAction();
				}
			}.start();
		}
	}
	
	private void executeInactivityAction() {
		TMLog.ed(getClass(), "executeInactivityAction");
		TpLinkUtil.tpLinkDetect(twixlReaderAndroidActivity, this.inactivityAction);
	}

	public void onPause() {
		stopTimer();
	}

	public void onResume() {
		reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		TMLog.ed(getClass(), "onInterceptTouchEvent");
		
		// restart the inactivity timer on touch
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			reset();
		}
		// The parent's result is returned, so restarting the timer does not take the touch away
		// from the children.
		return super.onInterceptTouchEvent(ev);
	}
	
	private void reset() {
		TMLog.ed(getClass(), "reset");
		stopTimer();
		startTimer();
	}

	private void stopTimer() {
		TMLog.ed(getClass(), "stopTimer");
		if (timer != null) {
			timer.cancel();
		}
	}

	private void startTimer() {
		TMLog.ed(getClass(), "startTimer");
		if (timer != null) {
			// start() runs the countdown again from its full duration.
			timer.start();
		}
	}
}
