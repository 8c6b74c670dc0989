/*
 * Shows the user agreement from app assets in a WebView with JavaScript, geolocation, file and
 * content access switched off, choosing the traditional-Chinese file for a Chinese, traditional
 * locale and user_protocol_cn otherwise. Every link tap is kept from loading in the WebView; a
 * link whose URL contains "privacy_cn" also opens PrivacyStatementActivity. The activity registers
 * itself with the WebView under the name goHomepage, and its showToast method opens the privacy
 * statement and closes this screen.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;

public class UserProtocolActivity extends BaseActivity implements View.OnClickListener{

    private WebView webView;

    private LinearLayout backLayout;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("privacy_cn")) {
                Intent intent = new Intent(UserProtocolActivity.this, PrivacyStatementActivity.class);
                startActivity(intent);
            }
            // True for every URL, so the agreement page itself never navigates away.
            return true;
        }
    };

    @Override
    public void onClick(View view) {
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

        setContentView(R.layout.activity_user_protocol);

        webView = findViewById(R.id.webview);
        backLayout = findViewById(R.id.reback_layout);
        backLayout.setOnClickListener(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
        // Only methods marked @JavascriptInterface, here showToast, are reachable from page script
        // through the goHomepage name.
        webView.addJavascriptInterface(this, "goHomepage");

        if (NetworkUtils.isChineseLocale(this) && NetworkUtils.isTraditionalChinese(this)) {
            // choose user_protocol_tw.html
            webView.loadUrl("file:///android_asset/user_protocol_tw.html");
        } else {
            // choose user_protocol_cn.html
            webView.loadUrl("file:///android_asset/user_protocol_cn.html");
        }

        webView.setWebViewClient(webViewClient);
    }

    @JavascriptInterface
    public void showToast() {
        Intent intent = new Intent(UserProtocolActivity.this, PrivacyStatementActivity.class);
        startActivity(intent);
        finish();
    }
}
