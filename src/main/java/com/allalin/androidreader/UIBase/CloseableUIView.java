/*
 * Creates the close button for a popup as an image view whose place is set only by left and top
 * RelativeLayout margins, with clicks going to the reader activity. The margins depend on how much
 * screen the popup leaves to its right and below. With room on both sides, the button centres on
 * the popup's top-left corner. Otherwise it moves inward along the cramped edge, or to a fixed
 * corner margin.
 */
package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class CloseableUIView extends ImageView {

    /**
     * Read in a field initializer, which runs after the ImageView constructor, so getResources()
     * already has a context. The value serves as both width and height of the button.
     */
    int closeButtonDimension            = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);
    int FULLSCREEN_MARGIN               = 10;

    public CloseableUIView(Activity activity, int popupx, int popupy, int popupw, int popuph,int verticalOffset) {
        super(activity);

        TMLog.ed( CloseableUIView.class, "createCloseButton");
        RelativeLayout.LayoutParams relativeparams      = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);

        int webpopupclose                                 = R.drawable.webpopupclose;
        Drawable drawable                               = activity.getResources().getDrawable(webpopupclose);
        this.setImageDrawable(drawable);
        this.setTag("closeview");

        // The cast throws ClassCastException when the activity is not a
        // TwixlReaderAndroidActivity.
        this.setOnClickListener( (TwixlReaderAndroidActivity) activity);

        /* Place the close button depending on how much room the popup leaves on the screen */
        int diffWidth                                   = (int)(ReaderApplication.width - ReaderApplication.offsetX - popupw);
        int diffHeight                                  = (int)(ReaderApplication.height - ReaderApplication.offsetY - popuph);

        // Example with a 48 px button: screen width 1080, offsetX 0 and popup width 1060 give
        // diffWidth 20, which is under 48. If the height has room, the second branch applies: the
        // button sits 24 px from the left and ends at the popup's top edge. Only the fullscreen
        // branch uses verticalOffset.
        if(diffWidth < closeButtonDimension && diffHeight < closeButtonDimension){
            // web popup fullscreen
            relativeparams.setMargins(FULLSCREEN_MARGIN, FULLSCREEN_MARGIN + verticalOffset, 0, 0);
        }else if(diffWidth < closeButtonDimension){
            // web popup goes till end of width
            relativeparams.setMargins(closeButtonDimension/2, (int) (popupy + ReaderApplication.offsetY) - closeButtonDimension , 0, 0);
        }else if(diffHeight < closeButtonDimension){
            // web popup goes till end of height
            relativeparams.setMargins((int) (popupx + ReaderApplication.offsetX) - closeButtonDimension, closeButtonDimension/2, 0, 0);
        }else{
            // web popup has enough space
            relativeparams.setMargins((int) (popupx + ReaderApplication.offsetX - closeButtonDimension/2), (int) (popupy + ReaderApplication.offsetY - closeButtonDimension/2), 0, 0);
        }
        this.setLayoutParams(relativeparams);
    }

}
