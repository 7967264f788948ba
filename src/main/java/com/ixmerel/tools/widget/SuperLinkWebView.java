package com.ixmerel.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of an "html" super link preview: JavaScript on, pages open inside it.
 */
public class SuperLinkWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public SuperLinkWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
