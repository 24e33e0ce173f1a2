/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the PDF viewer. It opens a
 * PDFDocument and draws the current page (or two-page spread) fitted in the view with
 * PDFDocument.drawPage, or all pages as a grid of thumbnails, and reports page changes and the
 * load to its ReaderListener. A horizontal swipe turns the page (or spread); a tap on a web link
 * of the page goes to the AnnotEventListener, other taps to the ReaderListener; a tap on a
 * thumbnail goes back to the normal display at that page. There is no zoom.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class ReaderView extends View {

    private static final String TAG = "ReaderView";

    private PDFDocument document;
    private int pageIdx = 0;
    private BasePlugPDFDisplay.FitType fitType = BasePlugPDFDisplay.FitType.MINIMUM;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
    // The mode a tap on a thumbnail goes back to: the last mode set other than THUMBNAIL.
    private BasePlugPDFDisplay.PageDisplayMode normalMode = displayMode;
    private AnnotEventListener annotEventListener;
    /**
     * This stub never calls onChangeZoom or onSearchFinish, since it has no zoom or search.
     */
    private ReaderListener readerListener;

    // The drawn page or spread, kept until the page, mode or view size changes.
    private Bitmap spreadBitmap;
    private String spreadKey;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // The thumbnails, drawn for one cell size, and how far the grid is scrolled up.
    private Bitmap[] thumbs;
    private int thumbCell;
    private float thumbScroll;

    private final GestureDetector gestures;

    public ReaderView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapAt(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (readerListener != null) {
                    readerListener.onDoubleTapUp(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (readerListener != null) {
                    readerListener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL && thumbCell > 0) {
                    int rows = (document.getPageCount() + thumbColumns() - 1) / thumbColumns();
                    thumbScroll = Math.max(0, Math.min(rows * thumbCell - getHeight(), thumbScroll + distanceY));
                    invalidate();
                }
                if (readerListener != null) {
                    readerListener.onScroll((int) distanceX, (int) distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                if (displayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())
                        && Math.abs(dx) > getWidth() / 10f) {
                    turnPage(dx < 0);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (document == null || document.wasReleased()) {
            return super.onTouchEvent(event);
        }
        return gestures.onTouchEvent(event);
    }

    /**
     * Shows the next spread (or page), or the previous one; nothing happens past either end.
     */
    private void turnPage(boolean forward) {
        int[] pages = visiblePages(pageIdx);
        if (forward && pages[pages.length - 1] + 1 < document.getPageCount()) {
            goToPage(pages[pages.length - 1] + 1);
        } else if (!forward && pages[0] > 0) {
            goToPage(visiblePages(pages[0] - 1)[0]);
        }
    }

    /**
     * A tap: in the thumbnail grid it picks a page, on a page it follows a web link under the
     * finger, else the listener hears of it.
     */
    private void tapAt(MotionEvent e) {
        if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            if (thumbCell <= 0 || e.getX() >= thumbColumns() * thumbCell) {
                return;
            }
            int idx = (int) ((e.getY() + thumbScroll) / thumbCell) * thumbColumns() + (int) (e.getX() / thumbCell);
            if (idx < document.getPageCount()) {
                displayMode = normalMode;
                goToPage(idx);
                invalidate();
                if (readerListener != null) {
                    readerListener.onChangeDisplayMode(displayMode, idx);
                }
            }
            return;
        }
        // Only link annotations are hit-tested here, so no other kind of annotation ever reaches
        // onTapUp.
        AnnotLink link = linkAt(e.getX(), e.getY());
        if (link != null && annotEventListener != null && annotEventListener.onTapUp(link)) {
            return;
        }
        if (readerListener != null) {
            readerListener.onSingleTapUp(e);
        }
    }

    /**
     * The web link shown at (x, y) of the view, if any.
     */
    private AnnotLink linkAt(float x, float y) {
        int[] pages = visiblePages(pageIdx);
        PointF[] sizes = pageSizes(pages);
        PointF spread = spreadSize(sizes);
        float scale = Math.min(getWidth() / spread.x, getHeight() / spread.y);
        float left = (getWidth() - spread.x * scale) / 2f;
        for (int i = 0; i < pages.length; i++) {
            float top = (getHeight() - sizes[i].y * scale) / 2f;
            for (AnnotLink link : document.getLinks(pages[i])) {
                if (link.getRect().contains((x - left) / scale, (y - top) / scale)) {
                    return link;
                }
            }
            left += sizes[i].x * scale;
        }
        return null;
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

    /**
     * The fit type only keys the spread cache here; drawSpread always fits the whole spread,
     * unlike the SDK viewer, which fits by it.
     */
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
        if (mode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            normalMode = mode;
        }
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
        if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            drawThumbnails(canvas);
            return;
        }
        int[] pages = visiblePages(pageIdx);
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

    private int thumbColumns() {
        return getWidth() > getHeight() ? 4 : 3;
    }

    /**
     * All pages in a grid of square cells, each page fitted in its cell; the current page framed.
     */
    private void drawThumbnails(Canvas canvas) {
        int columns = thumbColumns();
        int cell = getWidth() / columns;
        int count = document.getPageCount();
        if (thumbs == null || thumbCell != cell) {
            thumbs = new Bitmap[count];
            thumbCell = cell;
            thumbScroll = 0;
        }
        float margin = cell / 10f;
        Paint frame = new Paint();
        frame.setColor(Color.YELLOW);
        for (int i = 0; i < count; i++) {
            float cellLeft = (i % columns) * cell;
            float cellTop = (i / columns) * cell - thumbScroll;
            if (cellTop + cell < 0 || cellTop > getHeight()) {
                continue;
            }
            if (thumbs[i] == null) {
                try {
                    thumbs[i] = drawSpread(new int[] { i }, Math.round(cell - 2 * margin), Math.round(cell - 2 * margin));
                } catch (RuntimeException e) {
                    Log.e(TAG, "onDraw: cannot draw thumbnail " + i, e);
                    continue;
                }
            }
            float left = cellLeft + (cell - thumbs[i].getWidth()) / 2f;
            float top = cellTop + (cell - thumbs[i].getHeight()) / 2f;
            if (i == pageIdx) {
                canvas.drawRect(left - margin / 3, top - margin / 3, left + thumbs[i].getWidth() + margin / 3,
                        top + thumbs[i].getHeight() + margin / 3, frame);
            }
            canvas.drawBitmap(thumbs[i], left, top, paint);
        }
    }

    /**
     * The pages shown together with page idx: the spread holding it in the bilateral mode (the
     * first page alone when the cover display is on), else the page itself.
     */
    private int[] visiblePages(int idx) {
        if (displayMode != BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) {
            return new int[] { idx };
        }
        int first;
        if (PropertyManager.isUseBilateralCoverDisplay()) {
            if (idx == 0) {
                return new int[] { 0 };
            }
            first = idx - (idx - 1) % 2;
        } else {
            first = idx - idx % 2;
        }
        if (first + 1 < document.getPageCount()) {
            return new int[] { first, first + 1 };
        }
        return new int[] { first };
    }

    private PointF[] pageSizes(int[] pages) {
        PointF[] sizes = new PointF[pages.length];
        for (int i = 0; i < pages.length; i++) {
            sizes[i] = document.getPageSize(pages[i]);
        }
        return sizes;
    }

    /**
     * The pages side by side: their summed width and the tallest height.
     */
    private static PointF spreadSize(PointF[] sizes) {
        PointF spread = new PointF();
        for (PointF size : sizes) {
            spread.x += size.x;
            spread.y = Math.max(spread.y, size.y);
        }
        return spread;
    }

    /**
     * Draws the pages side by side, scaled so that the whole spread fits in width x height.
     */
    private Bitmap drawSpread(int[] pages, int width, int height) {
        PointF[] sizes = pageSizes(pages);
        PointF spreadSize = spreadSize(sizes);
        float scale = Math.min(width / spreadSize.x, height / spreadSize.y);
        int bmpW = Math.max(1, Math.round(spreadSize.x * scale));
        int bmpH = Math.max(1, Math.round(spreadSize.y * scale));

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
        thumbs = null;
    }
}
