/*
 * A ScrollView that never measures taller than 280 dp, converted to pixels for the current screen
 * density.
 */
package com.allalin.kiosk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class MaxHeightScrollview extends ScrollView {
    public static final int maxHeight = 280;
    
    public MaxHeightScrollview(Context context) {
        super(context);
    }

    public MaxHeightScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's height spec is discarded and replaced by AT_MOST the cap, so shorter
        // content wraps and taller content scrolls. At density 1.5 the cap is 420 px.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, maxHeightSpec);
    }

    private int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
