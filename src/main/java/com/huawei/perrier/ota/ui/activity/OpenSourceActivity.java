/*
 * Displays the bundled English open-source notice in a WebView with JavaScript, geolocation, file
 * and content access switched off, plus a back row that closes the screen.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;

public class OpenSourceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "OpenSourceActivity";

    /**
     * A fixed asset path; no choice by locale is made for this page.
     */
    private String assetUrl = "file:///android_asset/opensource_en.html";

    /**
     * Returning true for every URL blocks all navigation, so links in the notice do nothing and
     * are not offered to other apps.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    };

    @Override
    public void onClick(View view) {
        // Only the back row is registered with this listener, so other ids are ignored.
        switch (view.getId()) {
            case R.id.reback_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);
        WebView webView = findViewById(R.id.webview);
        LinearLayout backLayout = findViewById(R.id.reback_layout);
        backLayout.setOnClickListener(this);

        WebSettings webSettings = webView.getSettings();
        // The page is loaded only after all six switches are off, so it never runs script or reads
        // files, content providers or location.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);

        webView.loadUrl(assetUrl);
        webView.setWebViewClient(webViewClient);
    }
}
