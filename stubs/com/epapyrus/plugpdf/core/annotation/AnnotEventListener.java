/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): what the viewer tells about
 * touches on an annotation of the page. Each method answers whether the annotation was handled.
 */
package com.epapyrus.plugpdf.core.annotation;

public interface AnnotEventListener {

    boolean onTapUp(BaseAnnot annot);

    boolean onLongPressDown(BaseAnnot annot);
}
