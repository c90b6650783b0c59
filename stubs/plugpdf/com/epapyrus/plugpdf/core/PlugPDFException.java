/*
 * Stand-in for the PlugPDF SDK (commercial, not served): only the members ObdavanAPI calls.
 * PlugPDFException and InvalidLicense, which PlugPDF.init throws for a refused licence key.
 */
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {

    public PlugPDFException(String message) {
        super(message);
    }

    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
