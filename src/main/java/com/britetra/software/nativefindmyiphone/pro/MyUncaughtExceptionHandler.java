/*
 * Crash handler that deletes a cached map file when the crash trace mentions the Google Maps
 * vector renderer package, then passes the crash on to whichever default handler existed when this
 * handler was built.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler  {
    private Context ctx;
    /**
     * Captured at construction, so build this object before installing it as the default; an
     * instance built afterwards would forward crashes to an earlier instance.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    public MyUncaughtExceptionHandler(Context ctx) {
        this.ctx = ctx;
    }

    public void clearFaultyGoogleData() {
        if(ctx!=null) {
            // delete() returns false when the file is absent; that result is ignored.
            File file = new File(ctx.getFilesDir(), "ZoomTables.data");
            try {
                file.delete();
            }catch(Exception e) {
            }
        }
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        if(stacktrace.contains("com.google.maps.api.android.lib6.gmm6.vector")){
            clearFaultyGoogleData();
        }
        // When no earlier handler existed, the crash is not forwarded and only the file cleanup
        // happens.
        if(defaultHandler!=null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
