/*
 * Checks which target ApsUrlLauncher.launchUrl picks as packages become installed, how the WebView
 * client it sets counts clicks and scrolls, and how findAncestor walks up the view tree. Packages
 * are faked through Robolectric's shadow package manager. Each launch then reads the next started
 * activity from the shadow application, so a null result means that nothing was started.
 */
package com.amazon.aps.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ApsUrlLauncherTest {
    private static final String URL = "https://shop.example/offer";
    private static final String SHOP = "com.example.shop";
    private static final String CHROME = "com.android.chrome";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /**
     * Registers a package and makes the given intent resolve to an activity named after it plus
     * .Main, so the intent must match the one the launcher queries for it to be found.
     */
    private void install(String name, Intent handled) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        packages.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = name;
        resolve.activityInfo.name = name + ".Main";
        packages.addResolveInfoForIntent(handled, resolve);
    }

    /**
     * Only the next started activity is read, so a launch that starts no activity yields null.
     */
    private Intent launch(WebView webView) {
        new ApsUrlLauncher(app).launchUrl(URL, SHOP, webView);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void triesNativeAppChromeBrowserThenWebView() {
        WebView webView = new WebView(app);
        // With nothing installed, no activity starts and the URL loads in the WebView passed in.
        assertNull(launch(webView));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        install("org.browser", new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        Intent browser = launch(webView);
        assertEquals(URL, browser.getDataString());
        // A generic browser gets an implicit view intent with no package set.
        assertNull(browser.getPackage());

        install(CHROME, new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).setPackage(CHROME));
        // Once Chrome resolves the URL, the launcher prefers it over the generic browser.
        assertEquals(CHROME, launch(webView).getPackage());

        install(SHOP, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SHOP));
        // The shop's launcher activity wins over both browsers, and the URL is carried along as
        // the intent data.
        Intent shop = launch(webView);
        assertEquals(SHOP, shop.getComponent().getPackageName());
        assertEquals(URL, shop.getDataString());
    }

    @Test
    public void webViewListenerCountsReleasesAndScrolls() throws Exception {
        WebView webView = new WebView(app);
        launch(webView);
        // The launcher sets its UserActivityListener as the WebView's client, and the time spent
        // is counted from that launch, so it stays under a minute here.
        ApsUrlLauncher.UserActivityListener listener = (ApsUrlLauncher.UserActivityListener) shadowOf(webView).getWebViewClient();
        assertTrue(listener.getTimeSpentMs() < 60_000);

        long now = SystemClock.uptimeMillis();
        // A down, move and up at the same point make up one click.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        // Each scroll change counts as one scroll event, so these two calls give two.
        webView.scrollTo(0, 10);
        webView.scrollTo(0, 20);
        assertEquals(1, count(listener, "clickCount"));
        assertEquals(2, count(listener, "scrollEventCount"));
    }

    /**
     * Reads a private int counter by its field name through reflection, and a renamed field makes
     * this throw NoSuchFieldException.
     */
    private static int count(Object listener, String name) throws Exception {
        Field field = listener.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(listener);
    }

    @Test
    public void findAncestorSkipsTheStartView() {
        FrameLayout root = new FrameLayout(app);
        LinearLayout outer = new LinearLayout(app);
        LinearLayout inner = new LinearLayout(app);
        root.addView(outer);
        outer.addView(inner);
        // The search starts at the parent, so inner is not returned even though it is a
        // LinearLayout; ScrollView finds no match up to the root and gives null.
        assertSame(outer, ApsUrlLauncher.findAncestor(inner, LinearLayout.class));
        assertSame(root, ApsUrlLauncher.findAncestor(inner, FrameLayout.class));
        assertNull(ApsUrlLauncher.findAncestor(inner, ScrollView.class));
    }
}
