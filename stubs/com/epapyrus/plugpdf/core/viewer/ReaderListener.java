/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the viewer's callbacks to
 * its host.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

    void onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    void onDoubleTapUp(MotionEvent e);

    void onScroll(int distanceX, int distanceY);

    /**
     * The viewer now shows page pageIdx (zero-based) of pageCount pages.
     */
    void onGoToPage(int pageIdx, int pageCount);

    void onChangeZoom(double zoomLevel);

    /**
     * The viewer changed its display mode by itself (not through setPageDisplayMode).
     */
    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIndex);

    void onSearchFinish(boolean result);

    void onLoadFinish(DocumentState.OPEN state);
}
