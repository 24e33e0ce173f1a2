/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): its exceptions.
 * PlugPDFException is thrown when a document cannot be opened or is used after release;
 * InvalidLicense is what PlugPDF.init throws for every key.
 */
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends RuntimeException {

    public PlugPDFException(String message) {
        super(message);
    }

    public PlugPDFException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class InvalidLicense extends PlugPDFException {

        public InvalidLicense(String message) {
            super(message);
        }
    }
}
