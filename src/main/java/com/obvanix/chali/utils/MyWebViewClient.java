package com.obvanix.chali.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of a page in the WebView that shows it.
 */
public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
