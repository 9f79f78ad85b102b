/*
 * Checks HelpActivity under Robolectric, starting with the help text it loads into its WebView.
 * Its WebViewClient sends Play Store links to a store app, or to the web store page when no app
 * can take them, and leaves other links to the WebView. The tests also check that a recreated
 * activity shows the same page, and that Back steps through the page history before it closes the
 * activity.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.britetra.software.nativefindmyiphone.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private static final String STORE_LINK = "market://details?id=com.britetra.software.nativefindmyiphone.lite";
    /**
     * setup() takes a fresh activity through create, start and resume for each test, since JUnit
     * builds a new instance per test method.
     */
    private final ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
    private final HelpActivity help = controller.get();

    @Test
    public void showsHelpAndOpensStoreLinks() {
        ShadowWebView web = shadowOf(help.webView);
        // The loaded data is the two help strings joined by a paragraph tag, in that order.
        assertEquals(help.getString(R.string.help_html) + "<p>" + help.getString(R.string.help_html1), web.getLastLoadData().data);

        WebViewClient client = web.getWebViewClient();
        // Returning true means the client handled the market link itself, here by starting an
        // ACTION_VIEW activity for the same link.
        assertTrue(client.shouldOverrideUrlLoading(help.webView, STORE_LINK));
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_LINK, store.getDataString());

        // no store app: the web store page loads instead
        shadowOf(help.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity fail when nothing resolves its intent.
        // The link is still reported as handled, and the http page for the same package is loaded
        // in the WebView instead.
        assertTrue(client.shouldOverrideUrlLoading(help.webView, STORE_LINK));
        assertEquals("http://play.google.com/store/apps/details?id=com.britetra.software.nativefindmyiphone.lite",
                web.getLastLoadedUrl());
        assertNull(shadowOf(help).getNextStartedActivity());

        // Ordinary web links return false, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(help.webView, "https://example.com/"));
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void rotationKeepsTheShownPage() {
        shadowOf(help.webView).pushEntryToHistory("https://example.com/faq");
        // recreate() destroys and rebuilds the activity. The new WebView reporting the pushed URL
        // shows that the shown page comes back, not the initial help text.
        assertEquals("https://example.com/faq", controller.recreate().get().webView.getUrl());
    }

    @Test
    public void backWalksPageHistoryBeforeLeaving() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(help.webView).setCanGoBack(true);
        // While the WebView can go back, Back is consumed: the WebView goes back once and the
        // activity stays open.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(help.webView).getGoBackInvocations());
        assertFalse(help.isFinishing());

        shadowOf(help.webView).setCanGoBack(false);
        // With no history left, a full down-and-up Back press reaches the default handling, which
        // finishes the activity. The goBack count stays at one.
        help.dispatchKeyEvent(back);
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(help.webView).getGoBackInvocations());
        assertTrue(help.isFinishing());
    }
}
