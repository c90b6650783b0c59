/*
 * Stand-in for the PlugPDF SDK (commercial, not served): only the members ObdavanAPI calls.
 * The SDK's licence check stays in force: no key is valid here, so init refuses every key.
 */
package com.epapyrus.plugpdf.core;

import android.content.Context;
import android.util.Log;

public class PlugPDF {

    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("PlugPDF licence key refused");
    }

    public static void enableUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e("PlugPDF", "uncaught exception in " + thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
