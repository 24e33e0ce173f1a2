/*
 * Shows a PDF in the PlugPDF ReaderView, beside a drawer menu that lists the document's top-level
 * outline entries and a choice of normal or thumbnail view. onCreate reads the intent extras and
 * initialises the library. It also opens the file once as a PDFDocument to read the outline and
 * page sizes, which decide the normal display mode. onPostCreate then builds the drawer toggle and
 * the ReaderView, which opens the file again at currentPage. Menu taps come back through
 * menuItemSelected and link taps through onTapUp. Page views and start/stop events go to Analytics
 * only when an issue identifier was passed.
 */
package com.allalin.androidreader.pdf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends AppCompatActivity implements PdfMenuAdapter.MenuItemSelectedListener, AnnotEventListener {
    
    /**
     * Created only in onPostCreate, so it is still null while onCreate runs; configureMenuItems
     * checks for that.
     */
    private ReaderView mReader;
    private Toolbar toolbar;
    private DrawerLayout menuDrawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private RecyclerView menuListview;
    private PdfMenuAdapter pdfMenuAdapter;
    private RelativeLayout rlViewer;
    private boolean isHandlingTouchEvent = false;

    /**
     * Null when the document has no outline or could not be opened. Otherwise it holds only
     * top-level entries, whose indices are the menu positions minus one.
     */
    private List<OutlineItem> outlineList;
    /**
     * The "normal" mode picked in onCreate from page orientations; menu actions and display-mode
     * changes restore it.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;

    private String issueIdentifier;
    private String pdfName;
    private boolean isPortrait;
    private String path;
    private String password;

    /**
     * Zero-based page index. It starts at 0, comes back from saved state after recreation, and is
     * used for the first analytics view and the reader's first page.
     */
    int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");

        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.pdf);

        Intent intent = getIntent();

        path = intent.getStringExtra("path");
        password = intent.getStringExtra("pdfPassword");
        pdfName = intent.getStringExtra("pdfName");
        // A missing extra becomes the empty string, which turns off every analytics call in this
        // class.
        issueIdentifier = intent.hasExtra("issueIdentifier")?intent.getStringExtra("issueIdentifier"):"";
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final int wPix = dm.widthPixels;
        final int hPix = dm.heightPixels;
        // A square screen counts as portrait.
        isPortrait = wPix <= hPix;

        currentPage = 0;

        if (savedInstanceState != null) {
        	currentPage = savedInstanceState.getInt("currentPage");
        }

        if(!issueIdentifier.equals("")) {
            Analytics.initAnalytics(this);
            // Records the first page view here because the reader listener is attached only in
            // onPostCreate; one is added to the zero-based index, as the listener does.
            Analytics.trackPdfPageView(issueIdentifier, currentPage + 1, isPortrait, pdfName); // first view
        }

        menuDrawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
        toolbar = (Toolbar) findViewById(R.id.pdfToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(pdfName);

        // navigation bar

        int backgroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1);
        int foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1);

        // Left pane
        menuListview = (RecyclerView) findViewById(R.id.pdfMenu);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        menuListview.setLayoutManager(mLayoutManager);
        menuListview.setItemAnimator(new DefaultItemAnimator());

        menuListview.setBackgroundColor(backgroundColorInt);
        pdfMenuAdapter = new PdfMenuAdapter(this);
        menuListview.setAdapter(pdfMenuAdapter);

        // Right pane (viewer)
        rlViewer = (RelativeLayout) findViewById(R.id.rlViewer);

        // stylize

        if(toolbar != null) {
            toolbar.setBackgroundColor(backgroundColorInt);
            toolbar.setTitleTextColor(foregroundColorInt);
        }

        if (pdfMenuAdapter != null) {
            pdfMenuAdapter.setForegroundColor(foregroundColorInt);
        }

        // viewer initialization

        String key = "YOUR_PLUGPDF_LICENSE_KEY";

        // A license failure is only logged; the activity goes on and still tries to open the
        // document.
        try {
            PlugPDF.init(getApplicationContext(), key);
            PlugPDF.setUpdateCheckEnabled(false); // Disable update check.
            PropertyManager.setMaximumZoomLevel(5.0); // Maximum zoom level
        } catch (PlugPDFException.InvalidLicense ex) {
            TMLog.e(getClass(), "error ", ex);
        }

        // outline/menu

        Boolean hasPortrait = false;
        Boolean hasLandscape = false;

        try {
            // This document object is used only to read the outline and page sizes. The viewer
            // opens the file separately in onPostCreate.
            PDFDocument doc = new PDFDocument(path, password);

            outlineList = doc.getOutline();

            if (outlineList != null) {
                // keep only top-level outline entries
                for (int i = outlineList.size()-1; i >= 0; i--) {
                    if (outlineList.get(i).getDeps() > 0) {
                        outlineList.remove(outlineList.get(i));
                    }
                }

                // mReader is still null here, so the menu is built with Normal View checked.
                configureMenuItems();
            }

            // The pages are scanned with or without an outline.
            int pageCount = doc.getPageCount();

            // A square page sets both flags. The loop stops once both orientations are seen; for
            // example, a 600x800 page followed by an 800x600 page stops after the second page.
            for (int i = 0; i < pageCount; i++) {
                PointF pt = doc.getPageSize(i);

                if (pt.y >= pt.x) {
                    hasPortrait = true;
                }

                if (pt.x >= pt.y) {
                    hasLandscape = true;
                }

                if (hasPortrait && hasLandscape) {
                    break;
                }
            }

            if(doc != null) {
                // Releases the document only if it is not already released.
                if(!doc.wasReleased()) {
                    doc.release();
                }
            }
        } catch (Exception e) {
            // Any failure while opening or scanning leaves both flags false, which leads to the
            // HORIZONTAL mode below.
            TMLog.e(getClass(), e);
        }

        // Only documents whose pages are all portrait (strictly taller than wide) turn on the
        // library's bilateral cover display and use BILATERAL_HORIZONTAL. Mixed, landscape, square
        // or unreadable documents use HORIZONTAL.
        if(hasPortrait && !hasLandscape) {
            PropertyManager.setUseBilateralCoverDisplay(true);
            displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
        } else {
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toggle links the drawer to the toolbar's home button; the string resources are its
        // accessibility labels.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, menuDrawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerStateChanged(int newState) {
                configureMenuItems(); // needed for "thumb nail/normal view" checkboxes
            }
        };

        menuDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        mReader = new ReaderView(this); // create reader instance
        // Fit type and display mode are set before openFile, so the first layout already uses
        // them.
        mReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM); // Select Fit Type for page first window open.
        mReader.setPageDisplayMode(displayMode); // Select display mode for first window open.
        mReader.openFile(path, password); // open file

        // Goes to the saved index after a rotation, or to the first page otherwise.
        mReader.goToPage(currentPage); // Open first window on current page

        mReader.setAnnotEventListener(this);

        // Add viewer to layout
        rlViewer.addView(mReader);

        mReader.setReaderListener(new ReaderListener() {
            
            @Override
            public void onSingleTapUp(MotionEvent e) {
                // Clears the flag that onTapUp sets on link annotations.
                isHandlingTouchEvent = false;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
            }
            
            @Override
            public void onDoubleTapUp(MotionEvent e) {
            }
            
            @Override
            public void onScroll(int distanceX, int distanceY) {
            }
            
            @Override
            public void onGoToPage(int pageIdx, int pageCount) {
                if(!issueIdentifier.equals("")) {
                    // pageIdx is zero-based, so one is added for tracking, as for the first view
                    // in onCreate.
                    Analytics.trackPdfPageView(issueIdentifier, pageIdx + 1, PdfActivity.this.isPortrait, pdfName);
                }
            }
            
            @Override
            public void onChangeZoom(double zoomLevel) {
            }
            
            @Override
            public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIndex) {
                // Ignores the mode passed in; it puts back the mode chosen in onCreate and returns
                // to the reported page.
                mReader.setPageDisplayMode(displayMode);
                mReader.goToPage(pageIndex);
            }
            
            @Override
            public void onSearchFinish(boolean result) {
            }
            
            @Override
            public void onLoadFinish(DocumentState.OPEN state) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TMLog.ed(getClass(), "onSaveInstanceState");
        super.onSaveInstanceState(outState);
 
        // Reads the index from the viewer, so it relies on onPostCreate having created mReader.
        int currentpage = mReader.getPageIdx();
        outState.putInt("currentPage", currentpage); 
    }

    protected void onStop() {
        super.onStop();
        TMLog.ed(getClass(), "onStop");

        // Paired with onPdfStart in onStart, so analytics sees each visible period of the same
        // issue.
        if(!issueIdentifier.equals("")) {
            Analytics.onPdfStop(issueIdentifier);
        }
    }

    protected void onStart() {
        super.onStart();
        TMLog.ed(getClass(), "onStart");

        if(!issueIdentifier.equals("")) {
            Analytics.onPdfStart(issueIdentifier);
        }
    }

    private void configureMenuItems() {
        // Builds the whole list again on each call. With an outline it adds a title, one "toc" row
        // per entry and a spacer, then always a display title and two "viewmode" rows. Example
        // with 3 outline entries: position 0 is the title, 1 to 3 are entries, 4 is the spacer and
        // 5 to 7 are the display rows.
        List<PdfMenuItem> menuItems = new ArrayList<>();

        if (outlineList != null) {
            if (outlineList.size() > 0) {
                menuItems.add(new PdfMenuItem("TABLE OF CONTENTS", false, "title"));

                for (int i = 0; i < outlineList.size(); i++) {
                    menuItems.add(new PdfMenuItem(outlineList.get(i).getTitle(), false, "toc"));
                }
            }

            // The spacer is added whenever an outline list exists, even an empty one.
            menuItems.add(new PdfMenuItem("", false, "spacer"));
        }

        menuItems.add(new PdfMenuItem("TYPE OF DISPLAY", false, "title"));

        // The checkboxes follow the viewer's current mode, which is why the drawer listener calls
        // this on every state change.
        if(mReader != null && mReader.getPageDisplayMode().equals(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL)) {
            menuItems.add(new PdfMenuItem("Normal View", false, "viewmode"));
            menuItems.add(new PdfMenuItem("Thumbnail View", true, "viewmode"));
        } else {
            menuItems.add(new PdfMenuItem("Normal View", true, "viewmode"));
            menuItems.add(new PdfMenuItem("Thumbnail View", false, "viewmode"));
        }

        pdfMenuAdapter.setMenuItem(menuItems, this);
    }

    public void menuItemSelected(String menuItem, int position) {
        menuDrawerLayout.closeDrawers(); // close menu
        
        TMLog.i(getClass(), "Menu item selected: " + menuItem);

        // Compares the row text, ignoring case; any other text is taken as an outline entry.
        if(menuItem.equalsIgnoreCase("Normal View")) {
            mReader.setPageDisplayMode(displayMode);
        } else if(menuItem.equalsIgnoreCase("Thumbnail View")) {
            mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
        } else {
        	// Switch back to the normal display mode, then go to the outline entry's page
            mReader.setPageDisplayMode(displayMode);
            // The title row sits at position 0, so position 1 maps to outline index 0.
            mReader.goToPage(outlineList.get(position - 1).getPageIdx()); // - 1 for title in list
        }
    }

    @Override
    public boolean onTapUp(BaseAnnot annot) {
        // Links with a "URI:" destination are opened in the web browser activity;
        // isHandlingTouchEvent is set for any link annotation.

        boolean isAnnotHandled = false;

        if (annot instanceof AnnotLink) {
            isHandlingTouchEvent = true;
            
            AnnotLink link = (AnnotLink) annot;
            String destination = link.getDestination();
            
            if (destination.startsWith("URI:")) {
                // Open Uri with Webbrowser-intent.

                String url = destination.substring(4);

                Intent intent = new Intent(this, TMWebBrowserActivity.class);
                intent.putExtra("url", url);
                // Starts the browser activity with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                isAnnotHandled = true;
            } 
        }
        
        return isAnnotHandled;
    }

    @Override
    public boolean onLongPressDown(BaseAnnot annot) { return false; }
}
