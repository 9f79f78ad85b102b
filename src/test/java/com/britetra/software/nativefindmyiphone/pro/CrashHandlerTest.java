/*
 * Checks MyUncaughtExceptionHandler, MyExceptionParser and CommonUtilities.displayMessage under
 * Robolectric. The handler deletes ZoomTables.data from the app's files directory when the crash
 * stack has a Google Maps vector renderer frame, leaves it for other crashes, and then passes the
 * crash on to the default handler that was in place.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mapsVectorCrashDeletesZoomTables() throws IOException {
        File zoomTables = new File(app.getFilesDir(), "ZoomTables.data");
        zoomTables.createNewFile();
        MyUncaughtExceptionHandler handler = new MyUncaughtExceptionHandler(app);

        // An unrelated crash leaves the file in place.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("other crash"));
        assertTrue(zoomTables.exists());

        Throwable mapsCrash = new IllegalStateException("maps crash");
        // One frame from the Maps vector renderer package is enough to trigger the deletion.
        mapsCrash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.google.maps.api.android.lib6.gmm6.vector.Renderer", "draw", "Renderer.java", 1)});
        handler.uncaughtException(Thread.currentThread(), mapsCrash);
        assertFalse(zoomTables.exists());
    }

    @Test
    public void crashGoesOnToTheHandlerItReplaced() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new ArrayList<>();
        // The fake default is installed before the handler is built, and the crash must reach it
        // exactly once.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reported.add(e));
        try {
            Throwable crash = new IllegalStateException("other crash");
            new MyUncaughtExceptionHandler(app).uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), reported);
        } finally {
            // Restores the original default handler so later tests keep the runner's own one.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void describesAnException() {
        IOException e = new IOException("disk full", new IllegalStateException("no space"));
        String description = new MyExceptionParser().getDescription("Saving", e);
        // The description starts with the label, then the Message(), Cause() and Trace() lines,
        // and the trace holds the full stack including its Caused by section.
        assertTrue(description, description.startsWith("Saving\nMessage()= disk full\n"
                + "Cause()=java.lang.IllegalStateException: no space\nTrace()=java.io.IOException: disk full\n"));
        assertTrue(description.contains("Caused by: java.lang.IllegalStateException: no space"));
    }

    @Test
    public void displayMessageBroadcastsIt() {
        // displayMessage sends a broadcast with DISPLAY_MESSAGE_ACTION and the text in
        // EXTRA_MESSAGE, and the last broadcast sent is the one checked.
        CommonUtilities.displayMessage(app, "Device found");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals("Device found", sent.get(sent.size() - 1).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }
}
