/*
 * Shows a bundled HTML introduction page in a WebView with JavaScript, geolocation, file and
 * content access switched off. onCreate inflates the layout, wires the back row to onClick,
 * applies those settings, loads the asset and then installs a client that routes every link the
 * page tries to follow into a confirmation dialog. Confirming hands the URL to whichever app
 * handles ACTION_VIEW, so nothing outside the asset is ever shown inside this screen.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.Logger;

import java.util.Locale;

public class IntroductionActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "IntroductionActivity";

    private WebView webView;

    private LinearLayout backLayout;

    /**
     * Returning true stops the WebView from navigating by itself, so the introduction page stays
     * on screen and the link is only opened if the user confirms the dialog.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            showExternalLinkDialog(url);
            return true;
        }
    };

    /**
     * The configured locale's language is read only to be logged; the same asset URL is loaded
     * whatever the language.
     */
    private void loadIntroduction() {

        Locale locale = getResources().getConfiguration().locale;

        String language = locale.getLanguage();

        Logger.info(TAG, "language is " + language);
        String url = "file:///android_asset/introductions.html";

        webView.loadUrl(url);
    }

    /**
     * show dialog when go out of our app
     */
    private void showExternalLinkDialog(final String url) {
        // The builder is tied to this activity, so the dialog is shown over the introduction page
        // and its buttons start activities from this context.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.webview_dialog_msg);

        builder.setPositiveButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If no installed app can handle the link, the ActivityNotFoundException
                        // is logged and the dialog is still dismissed below.
                        try{
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }catch(ActivityNotFoundException e){
                            Logger.info(TAG, "ActivityNotFoundException");
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(Locale.getDefault()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
        // Only the back row is registered with this listener in onCreate, so any other view id
        // falls through to default.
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

        setContentView(R.layout.activity_introduction);

        webView = findViewById(R.id.webview);
        backLayout = findViewById(R.id.reback_layout);
        backLayout.setOnClickListener(this);
        WebSettings webSettings = webView.getSettings();

        // All six switches are set before the first load, so the asset never runs script or reads
        // files, content providers or location.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);

        loadIntroduction();
        // Link taps on the loaded page are handled by webViewClient from here on.
        webView.setWebViewClient(webViewClient);
    }
}
