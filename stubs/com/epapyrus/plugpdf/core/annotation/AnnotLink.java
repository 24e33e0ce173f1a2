/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): a link annotation.
 */
package com.epapyrus.plugpdf.core.annotation;

public class AnnotLink extends BaseAnnot {

    private final String destination;

    public AnnotLink(String destination) {
        this.destination = destination;
    }

    /**
     * Where the link goes, as text: a web link is "URI:" followed by the address.
     */
    public String getDestination() {
        return destination;
    }
}
