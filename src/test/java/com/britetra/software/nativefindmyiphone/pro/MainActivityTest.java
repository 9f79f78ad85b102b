/*
 * Launches MainActivity under Robolectric and checks what its start sets up. It must be the
 * package's launcher activity, install the crash handler and count one launch for the rater. It
 * must also hand the application context to both iCloud connectors and register a network
 * callback, which destroy removes.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsTheAppGoing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Context app = activity.getApplicationContext();

        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
        // The launch count lives in the rater's preferences file; a fresh test app has launched
        // once.
        assertEquals(1, app.getSharedPreferences(AppRater.APP_RATER_PREF_FILE, 0).getLong("launch_count", 0));
        assertSame(app, IcloudConnector3.getInstance().getContext());
        assertSame(app, IcloudConnector_2FA.getInstance().getContext());

        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The callback is registered with the ConnectivityManager at launch; destroying the
        // activity unregisters it, leaving none.
        assertTrue(cm.getNetworkCallbacks().contains(activity.connectionUtil.callback));
        controller.destroy();
        assertTrue(cm.getNetworkCallbacks().isEmpty());
    }
}
