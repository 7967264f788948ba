/*
 * Shows a link in a WebView. initViews enables JavaScript, installs a client that keeps every
 * clicked link in the same view and shows the progress bar while a page loads, and installs a
 * chrome client for page titles. initData then applies the title extra and loads the url extra. A
 * title extra, when given, takes precedence over page titles, and Back walks the page history
 * before leaving.
 */
package com.seldefen.app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seldefen.app.base.BaseActivity;

import selnotia.seldefen.R;

/**
 * The app's own browser for a page link: extras url and title; links inside it open here too.
 */
public class CustomWebviewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void setContentView() {
        setContentView(R.layout.goods_webview);
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.detail_webview);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Page titles are used only when no title extra was passed; for example, links
                // opened from the goods screen keep the goods title.
                if (getIntent().getStringExtra("title") == null) {
                    setTitle(title);
                }
            }
        });
    }

    @Override
    protected void initData() {
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        // The page comes only from the url extra.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited in this view, and only closes the screen when there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
