/*
 * Shows the app's help text in a WebView built from two HTML string resources, restyles it as
 * white on black once the page loads, and sends "market" links to a store app. JavaScript is
 * enabled so that injectDarkStyle's javascript: URLs can run. The WebView's state is saved with
 * the activity and restored on recreation instead of reloading, and Back steps through the
 * WebView's history before leaving the screen.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.britetra.software.nativefindmyiphone.lite.R;

public final class HelpActivity extends Activity {

    public WebView webView;
    public ScrollView scrollView;


    public final void injectDarkStyle() {
        // Each javascript: URL runs its script against the page already loaded, so these calls
        // only take effect after loading, which is why onPageFinished makes them.
        webView.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");");
        webView.loadUrl("javascript:document.body.style.setProperty(\"background-color\", \"black\");");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        scrollView = findViewById(R.id.ScrollView01);
        webView = findViewById(R.id.help_contents);
        webView.getSettings().setJavaScriptEnabled(true);

        if (savedInstanceState == null) {
            // Only a fresh start loads the HTML, with a <p> tag joining the two string resources;
            // after recreation the saved WebView state is used instead.
            webView.loadData(getResources().getString(R.string.help_html) + "<p>" + getResources().getString(R.string.help_html1),
                    "text/html; charset=UTF-8", null);
        } else {
            webView.restoreState(savedInstanceState);
        }

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectDarkStyle();

                super.onPageFinished(view, url);
                // Scrolls the enclosing ScrollView back to the top after every page load.
                scrollView.scrollTo(0,0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only links with the "market" scheme are handled here; returning false lets the
                // WebView load every other URL itself.
                if (Uri.parse(url).getScheme().equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        Activity host = (Activity)view.getContext();
                        host.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // No store app installed; fall back to the web store.
                        Uri uri = Uri.parse(url);
                        // A market link with host "details" and query "id=x" becomes the web store
                        // path "details?id=x".
                        view.loadUrl("http://play.google.com/store/apps/"
                                + uri.getHost() + "?" + uri.getQuery());
                        return true;
                    }
                }

                return false;
            }
        };
        webView.setWebViewClient(webViewClient);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history and content so that onCreate can restore them instead of
        // reloading.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history while there is any; otherwise the default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
