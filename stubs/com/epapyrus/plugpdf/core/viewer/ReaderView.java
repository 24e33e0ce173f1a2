/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the PDF viewer. It opens a
 * PDFDocument and draws the current page (or two-page spread) fitted in the view with
 * PDFDocument.drawPage, and reports page changes and the load to its ReaderListener.
 * Touch gestures (paging, zoom, links) are not handled yet.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class ReaderView extends View {

    private static final String TAG = "ReaderView";

    private PDFDocument document;
    private int pageIdx = 0;
    private BasePlugPDFDisplay.FitType fitType = BasePlugPDFDisplay.FitType.MINIMUM;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
    private AnnotEventListener annotEventListener;
    private ReaderListener readerListener;

    // The drawn page or spread, kept until the page, mode or view size changes.
    private Bitmap spreadBitmap;
    private String spreadKey;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ReaderView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Opens the document at path with the password pwd and shows its first page; the outcome
     * reaches the listener's onLoadFinish once the view runs on the UI thread.
     */
    public void openFile(String path, String pwd) {
        closeDocument();
        DocumentState.OPEN state;
        try {
            document = new PDFDocument(path, pwd);
            state = DocumentState.OPEN.SUCCESS;
        } catch (RuntimeException e) {
            Log.e(TAG, "openFile: cannot open " + path, e);
            document = null;
            state = e.getCause() instanceof InvalidPasswordException ? DocumentState.OPEN.WRONG_PASSWORD : DocumentState.OPEN.FAILURE;
        }
        pageIdx = 0;
        invalidate();

        final DocumentState.OPEN loadState = state;
        post(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    readerListener.onLoadFinish(loadState);
                }
            }
        });
    }

    /**
     * Shows page idx (zero-based); a page outside the document is ignored.
     */
    public void goToPage(int idx) {
        if (document == null) {
            return;
        }
        int count = document.getPageCount();
        if (idx < 0 || idx >= count) {
            Log.w(TAG, "goToPage: no page " + idx + " of " + count);
            return;
        }
        if (idx == pageIdx) {
            return;
        }
        pageIdx = idx;
        invalidate();
        if (readerListener != null) {
            readerListener.onGoToPage(pageIdx, count);
        }
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void setFitType(BasePlugPDFDisplay.FitType fitType) {
        this.fitType = fitType;
        invalidate();
    }

    /**
     * Changes the display mode; the listener's onChangeDisplayMode is only for changes the
     * viewer makes by itself, so it is not called here.
     */
    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public BasePlugPDFDisplay.PageDisplayMode getPageDisplayMode() {
        return displayMode;
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || document.wasReleased() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int[] pages = visiblePages();
        String key = pages[0] + "-" + pages.length + "-" + getWidth() + "x" + getHeight() + "-" + fitType;
        if (!key.equals(spreadKey)) {
            spreadBitmap = null;
            try {
                spreadBitmap = drawSpread(pages, getWidth(), getHeight());
            } catch (RuntimeException e) {
                Log.e(TAG, "onDraw: cannot draw page " + pageIdx, e);
            }
            spreadKey = key;
        }
        if (spreadBitmap != null) {
            float left = (getWidth() - spreadBitmap.getWidth()) / 2f;
            float top = (getHeight() - spreadBitmap.getHeight()) / 2f;
            canvas.drawBitmap(spreadBitmap, left, top, paint);
        }
    }

    /**
     * The pages shown together with the current one: the spread holding it in the bilateral
     * mode (the first page alone when the cover display is on), else the page itself.
     */
    private int[] visiblePages() {
        if (displayMode != BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) {
            return new int[] { pageIdx };
        }
        int first;
        if (PropertyManager.isUseBilateralCoverDisplay()) {
            if (pageIdx == 0) {
                return new int[] { 0 };
            }
            first = pageIdx - (pageIdx - 1) % 2;
        } else {
            first = pageIdx - pageIdx % 2;
        }
        if (first + 1 < document.getPageCount()) {
            return new int[] { first, first + 1 };
        }
        return new int[] { first };
    }

    /**
     * Draws the pages side by side, scaled so that the whole spread fits in width x height.
     */
    private Bitmap drawSpread(int[] pages, int width, int height) {
        PointF[] sizes = new PointF[pages.length];
        float spreadW = 0;
        float spreadH = 0;
        for (int i = 0; i < pages.length; i++) {
            sizes[i] = document.getPageSize(pages[i]);
            spreadW += sizes[i].x;
            spreadH = Math.max(spreadH, sizes[i].y);
        }
        float scale = Math.min(width / spreadW, height / spreadH);
        int bmpW = Math.max(1, Math.round(spreadW * scale));
        int bmpH = Math.max(1, Math.round(spreadH * scale));

        Bitmap spread = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spread);
        float x = 0;
        for (int i = 0; i < pages.length; i++) {
            int pageW = Math.max(1, Math.round(sizes[i].x * scale));
            int pageH = Math.max(1, Math.round(sizes[i].y * scale));
            Bitmap page = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
            document.drawPage(pages[i], page, pageW, pageH, 0, 0, pageW, pageH, 255);
            canvas.drawBitmap(page, x, (bmpH - pageH) / 2f, paint);
            page.recycle();
            x += pageW;
        }
        return spread;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closeDocument();
    }

    private void closeDocument() {
        if (document != null && !document.wasReleased()) {
            document.release();
        }
        document = null;
        spreadBitmap = null;
        spreadKey = null;
    }
}
