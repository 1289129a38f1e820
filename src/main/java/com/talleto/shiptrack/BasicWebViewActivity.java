package com.talleto.shiptrack;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page given in "webViewURLExtra", with JavaScript when "webViewEnableJavaScriptExtra" asks
 * for it.
 */
public class BasicWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("webViewEnableJavaScriptExtra", false));
        webView.loadUrl(getIntent().getStringExtra("webViewURLExtra"));
    }
}
