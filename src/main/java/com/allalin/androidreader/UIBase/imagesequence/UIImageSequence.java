/*
 * Wraps a single ImageSequenceView, created with null attributes, in a RelativeLayout that it
 * fills, so callers place the sequence through the layout params they give this wrapper.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

public class UIImageSequence extends RelativeLayout {

    public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence imageSequence) {
        super(activity);
        TMLog.ed(this.getClass(), "createImageSequence");

        ImageSequenceView imageSequenceView = new ImageSequenceView(activity, null, imageSequence);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageSequenceView, rlp);
    }
}
