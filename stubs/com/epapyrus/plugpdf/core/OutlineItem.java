/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): one entry of a document's
 * outline (bookmarks), as PDFDocument.getOutline reads it with PDFBox.
 */
package com.epapyrus.plugpdf.core;

public class OutlineItem {

    private final String title;
    private final int pageIdx;
    private final int deps;

    OutlineItem(String title, int pageIdx, int deps) {
        this.title = title;
        this.pageIdx = pageIdx;
        this.deps = deps;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Zero-based index of the page the entry points at, -1 when it points at no page of this
     * document.
     */
    public int getPageIdx() {
        return pageIdx;
    }

    /**
     * Depth in the outline tree: 0 for a top-level entry.
     */
    public int getDeps() {
        return deps;
    }
}
