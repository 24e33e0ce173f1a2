/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the outcome of opening a
 * document in the viewer, reported to ReaderListener.onLoadFinish.
 */
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN {
        SUCCESS, WRONG_PASSWORD, FAILURE
    }

    private DocumentState() {
    }
}
