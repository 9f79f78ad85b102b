/*
 * Opens a URL by trying, in turn, an installed package's launch intent, the package named by
 * CHROME_PACKAGE, any activity that handles ACTION_VIEW, and finally a supplied WebView. Each
 * attempt reports a boolean, so launchUrl stops at the first success; exceptions are swallowed and
 * the next method is tried. The WebView path attaches a UserActivityListener that times from
 * startTracking and counts touch releases and scroll events. Static helpers read a view's
 * ancestors, size and position after layout.
 */
package com.amazon.aps.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ApsUrlLauncher {

    private static final String TAG = "UrlLauncher";
    private static final String CHROME_PACKAGE = "com.android.chrome";

    private final Context context;

    public ApsUrlLauncher(Context context) {
        this.context = context;
    }

    /**
     * Try launching the URL using the best available method.
     *
     * Priority order:
     *   1. Native app (if specified and installed)
     *   2. Chrome (if installed)
     *   3. Default browser
     *   4. Android WebView as fallback (if no browser present)
     *
     * @param url URL to load
     * @param nativeApp App package name (nullable)
     * @param fallbackWebView WebView to use if all other methods fail (nullable)
     */
    public void launchUrl(String url, String nativeApp, WebView fallbackWebView) {

        // The native app is tried only when it is nonnull and installed; a false launch falls
        // through to the browser steps.
        if (nativeApp != null && isPackageInstalled(nativeApp)) {
            boolean launched = launchPackageIntent(nativeApp, url);
            if (launched) return;
        }

        if (isPackageInstalled(CHROME_PACKAGE)) {
            boolean launched = openInBrowser(url, CHROME_PACKAGE);
            if (launched) return;
        }

        // A null package leaves the intent unrestricted, so any activity able to view the URI may
        // handle it.
        boolean launched = openInBrowser(url, null);
        if (launched) return;

        // Reached only when every intent attempt returned false.
        launchInWebView(url, fallbackWebView);
    }

    // Helpers

    private boolean isPackageInstalled(String packageName) {
        // For an unknown package, getPackageInfo throws NameNotFoundException, so the catch is the
        // not-installed result.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean launchPackageIntent(String pkg, String url) {
        try {
            // A package with no launcher activity yields null and the method returns false; the
            // URL is attached as the intent's data.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.setData(Uri.parse(url));
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    private boolean openInBrowser(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // resolveActivity returns null when nothing handles the intent, which avoids
            // ActivityNotFoundException; any exception still yields false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    private void launchInWebView(String url, WebView webView) {
        // With a null WebView this fallback does nothing, so launchUrl can end with nothing shown.
        if (webView == null) {
            return;
        }

        webView.setVisibility(View.VISIBLE);

        // These settings change the caller's WebView and remain after this call.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        UserActivityListener userActivityListener = new UserActivityListener();

        webView.setWebViewClient(userActivityListener);
        webView.setOnTouchListener(userActivityListener);
        webView.setOnScrollChangeListener(userActivityListener);

        // Tracking starts before loadUrl, so the timer and zeroed counters cover the whole load.
        userActivityListener.startTracking();

        webView.loadUrl(url);
    }

    /**
     * Returns the id's entry name, "no-id" when unset, or hex when lookup fails: id 2131230800
     * gives "0x7f080050".
     */
    private static String getIdName(View v) {
        int id = v.getId();
        if (id == View.NO_ID) return "no-id";
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "0x" + Integer.toHexString(id);
        }
    }

    // Find nearest ancestor of a given class/type, or null
    public static <T extends View> T findAncestor(View start, Class<T> type) {
        // The search starts at the parent, so start itself is never returned even if it matches.
        ViewParent p = start.getParent();
        while (p != null) {
            if (type.isInstance(p)) return type.cast(p);
            p = p.getParent();
        }
        return null;
    }

    // Full placement snapshot for the WebView
    public static void logPlacement(View v) {
        // Size & position inside parent
        int width = v.getWidth();
        int height = v.getHeight();
        int left = v.getLeft();
        int top = v.getTop();

        // Screen coords (device pixels)
        int[] onScreen = new int[2];
        v.getLocationOnScreen(onScreen);     // x,y
        // Coords inside the root/activity window
        int[] inWindow = new int[2];
        v.getLocationInWindow(inWindow);

        // Visible part after clipping by ancestors (scroll views etc.)
        Rect local = new Rect();
        v.getLocalVisibleRect(local);

        // Global visible rect
        Rect global = new Rect();
        v.getGlobalVisibleRect(global);
    }

    // Walk up the parent chain, reading each ancestor view's id and size
    public static void logParentChain(View child) {
        // Non-View parents are stepped over without reading any size.
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent instanceof View) {
                View pv = (View) parent;
                String id = getIdName(pv);
                int w = pv.getWidth();
                int h = pv.getHeight();
                parent = parent.getParent();
            } else {
                parent = parent.getParent();
            }
        }
    }

    // Call this after layout to see where it actually is
    public static void inspectWebViewPlacement(WebView wv) {
        // Posting defers the reads until the queued message runs, so sizes reflect completed
        // layout rather than an unmeasured view.
        wv.post(() -> {
            logPlacement(wv);

            // Direct parent
            ViewParent parent = wv.getParent();
            if (parent instanceof View) {
                logPlacement((View) parent);
            }
            // Full chain
            logParentChain(wv);
        });
    }



    public static class UserActivityListener extends WebViewClient implements View.OnTouchListener, View.OnScrollChangeListener {
        private long startTimeMs;
        private int clickCount;
        private int scrollEventCount;

        /**
         * Because the constructor is private, instances come only from launchInWebView.
         */
        private UserActivityListener() {}

        public void startTracking() {
            // getTimeSpentMs measures from this call; without it startTimeMs stays 0 and the
            // result is epoch milliseconds.
            startTimeMs = System.currentTimeMillis();
            clickCount = 0;
            scrollEventCount = 0;
        }

        public long getTimeSpentMs() {
            return System.currentTimeMillis() - startTimeMs;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            long timeSpent = getTimeSpentMs();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP counts, so a tap of down, move and up adds one.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                clickCount++;
            }
            // Returning false leaves the event unconsumed, so the WebView still handles it.
            return false;
        }

        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // This counts callbacks, not distance: one fling can add many.
            scrollEventCount++;
        }
    }
}
