/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): an annotation of a page,
 * as handed to an AnnotEventListener.
 */
package com.epapyrus.plugpdf.core.annotation;

public abstract class BaseAnnot {
}
