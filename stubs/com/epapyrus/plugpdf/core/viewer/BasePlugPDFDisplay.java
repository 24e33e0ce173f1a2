/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the display settings of the
 * viewer (ReaderView).
 */
package com.epapyrus.plugpdf.core.viewer;

public abstract class BasePlugPDFDisplay {

    /**
     * HORIZONTAL: one page at a time; BILATERAL_HORIZONTAL: two-page spreads; THUMBNAIL: page
     * overview.
     */
    public enum PageDisplayMode {
        HORIZONTAL, BILATERAL_HORIZONTAL, THUMBNAIL
    }

    /**
     * MINIMUM: the whole page (or spread) fits in the view.
     */
    public enum FitType {
        MINIMUM
    }
}
