/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): a link annotation.
 */
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

public class AnnotLink extends BaseAnnot {

    private final String destination;
    private final RectF rect;

    /**
     * rect is where the link sits on its page, in points from the page's top left corner.
     */
    public AnnotLink(String destination, RectF rect) {
        this.destination = destination;
        this.rect = rect;
    }

    /**
     * Where the link goes, as text: a web link is "URI:" followed by the address.
     */
    public String getDestination() {
        return destination;
    }

    public RectF getRect() {
        return rect;
    }
}
