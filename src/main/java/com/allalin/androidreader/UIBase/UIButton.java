package com.allalin.androidreader.UIBase;

import android.widget.ImageView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

/**
 * Image of a placed button, tagged with its normal image so a tap can find it. It is not
 * clickable itself: taps are resolved by coordinates, and toggle swaps the normal and click
 * images.
 */
public class UIButton extends ImageView {

	private TMButton button;
	private boolean showsClick = false;

	public UIButton(TwixlReaderAndroidActivity act, TMButton b) {
		super(act);
		TMLog.ed(getClass(), "UIButton");
		button = b;
		// A tap on this button is matched through this tag.
		setTag(b.getNormal());
		setScaleType(ImageView.ScaleType.FIT_XY);
		setClickable(false);
		loadImage(b.getNormal());
	}

	/**
	 * Switches between the normal and the click image; a button without a click image stays as
	 * it is.
	 */
	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		// An empty click name means there is no click image, so showsClick stays false.
		if (button.getClick().equals("")) return;
		// The flag flips before the load, so the next toggle picks the other image.
		showsClick = !showsClick;
		loadImage(showsClick ? button.getClick() : button.getNormal());
	}

	private void loadImage(String file) {
		// An empty name leaves the view empty: an invisible button.
		if (file.equals("")) {
			setImageDrawable(null);
			return;
		}
		new DrawableLoadImageWorkerTask(this, 0, button.getW(), button.getH(), true).execute(file);
	}
}
