/*
 * Drives AppRater through its preferences file. Each test seeds the launch count and the
 * first-launch time, calls appLaunched, and then takes the dialog Robolectric saw last and presses
 * its buttons by index. The rating prompt appears on the thirtieth launch when the first launch is
 * four days back, and the buttons rate, postpone or stop it. The timing gates for ads and auto
 * refresh are checked by moving their stored times into the past.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private static final long HOUR = 60L * 60 * 1000;
    private static final long DAY = 24 * HOUR;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences(AppRater.APP_RATER_PREF_FILE, 0);

    /**
     * appLaunched adds one to the stored count, so seeding 29 makes this call the thirtieth
     * launch.
     */
    private void launchedBefore(long launches, long firstLaunchAgo) {
        prefs.edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - firstLaunchAgo).commit();
        AppRater.appLaunched(activity);
    }

    private Dialog prompt() {
        launchedBefore(29, 4 * DAY);
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog dialog, int button) {
        // Buttons are found by position inside the dialog's first content view; the tests use 1 to
        // rate, 2 for later and 3 for no thanks.
        ViewGroup content = dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(button).performClick();
    }

    @Test
    public void promptsAfter30LaunchesAnd3Days() {
        // 29 launches at four days fail the count, and 30 launches at two days fail the time, so
        // no dialog is shown.
        launchedBefore(28, 4 * DAY);
        launchedBefore(29, 2 * DAY);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(30, prefs.getLong("launch_count", 0));
        assertTrue(prompt().isShowing());
    }

    @Test
    public void laterResetsTheCount() {
        // Later writes the count back to zero, so another thirty launches are needed before the
        // next prompt.
        press(prompt(), 2);
        assertEquals(0, prefs.getLong("launch_count", -1));
    }

    @Test
    public void noThanksStopsThePromptForGood() {
        Dialog dialog = prompt();
        press(dialog, 3);
        assertFalse(dialog.isShowing());
        // After no thanks, the count stays at the seeded 40 instead of rising, and no new dialog
        // is created even ten days on.
        launchedBefore(40, 10 * DAY);
        assertEquals(40, prefs.getLong("launch_count", 0));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensTheStorePage() {
        // Rating opens the store page of the lite package and sets dontshowagain, which stops
        // further prompts.
        press(prompt(), 1);
        assertEquals("market://details?id=com.britetra.software.nativefindmyiphone.lite",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void timingGatesOpenAfterTheirTimes() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("date_firstlaunch", now - 2 * DAY).commit();
        // A first launch two days back is too early for ads on login, and four days back is late
        // enough.
        assertFalse(AppRater.isTimeToShowAdsOnLogin(activity));
        prefs.edit().putLong("date_firstlaunch", now - 4 * DAY).commit();
        assertTrue(AppRater.isTimeToShowAdsOnLogin(activity));

        // With no stored time for the last street view ad the gate stays shut, and five hours back
        // opens it once. The passing check stores a new time, so the next call is shut again.
        assertFalse(AppRater.isTimeToShowAdsBetweenExternalStreetViewAndApp(activity));
        prefs.edit().putLong("time_last_ad_after_streetview_shown", now - 5 * HOUR).commit();
        assertTrue(AppRater.isTimeToShowAdsBetweenExternalStreetViewAndApp(activity));
        assertFalse(AppRater.isTimeToShowAdsBetweenExternalStreetViewAndApp(activity));

        // Without a stored lock date auto refresh is not disabled, and a date four days back
        // disables it.
        assertFalse(AppRater.isTimeToDisableAutoRefresh(activity));
        prefs.edit().putLong("first_date_for_auto_refresh_lock", now - 4 * DAY).commit();
        assertTrue(AppRater.isTimeToDisableAutoRefresh(activity));
    }
}
