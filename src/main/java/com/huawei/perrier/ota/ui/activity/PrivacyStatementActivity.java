/*
 * Shows the privacy statement from app assets in a WebView with JavaScript, geolocation, file and
 * content access switched off, choosing the traditional-Chinese file when NetworkUtils reports a
 * Chinese, traditional locale and privacy_cn otherwise. Link taps open a confirmation dialog that
 * hands the URL to an external app. The toolbar's more-info button opens a MoreInfoPopup placed
 * just below the toolbar; the popup's item listener shows StatementDialog if the statement is
 * already agreed and otherwise only records agreement.
 */
package com.huawei.perrier.ota.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.ui.BaseActivity;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.ui.dialog.MoreInfoPopup;
import com.huawei.perrier.ota.ui.dialog.StatementDialog;
import com.huawei.perrier.ota.ui.utils.NetworkUtils;

import java.util.Locale;

public class PrivacyStatementActivity extends BaseActivity implements View.OnClickListener{

    private WebView webView;

    private ViewGroup toolbar;

    private LinearLayout backLayout;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            showExternalLinkDialog(url);
            return true;
        }
    };

    /**
     * Converts dp to pixels with the display density and truncates. Example: 20 dp at density
     * 2.625 gives 52.5, returned as 52.
     */
    private int dpToPx(Resources resources, int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    /**
     * Handed to MoreInfoPopup as the listener for its item.
     */
    private View.OnClickListener moreInfoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (PreferenceUtil.isStatementAgreed()) {
                showPopup();
            } else {
                // user needs to change status to be agreed privacy
                PreferenceUtil.putBoolean("STATEMENT_AGREE", true);
            }
        }
    };

    private void showPopup() {
        new StatementDialog(this);
    }

    private static final String TAG = "PrivacyStatementActivity";

    /**
     * show dialog when go out of our app
     */
    private void showExternalLinkDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.webview_dialog_msg);

        // If no app can handle the link, the exception is logged and the dialog is still
        // dismissed.
        builder.setPositiveButton(getString(R.string.ok).toUpperCase(Locale.getDefault()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
        switch (view.getId()) {
            case R.id.reback_layout:
                finish();
                break;
            case R.id.more_info:
                // A new popup is built on each tap, so its content is measured again every time.
                MoreInfoPopup popup = new MoreInfoPopup(PrivacyStatementActivity.this,
                        moreInfoClickListener);
                // Starts from the toolbar width so the popup can be placed against the right edge.
                int xOffset = toolbar.getWidth();
                // use measure function to let popupwindow measure this layout.
                popup.getContentView().measure(0, 0);
                // Both measure specs are 0, which is UNSPECIFIED, so this is the content's natural
                // width; the popup is not laid out yet, so getWidth would give 0.
                int popupWidth = popup.getContentView().getMeasuredWidth();
                // Example: toolbar 1080 px, popup 400 px, density 3 so 20 dp is 60 px: xOffset =
                // 1080 - 460 = 620, leaving the popup's right edge 20 dp inside the toolbar's
                // right edge.
                xOffset = xOffset - (popupWidth + dpToPx(toolbar.getResources(), 20));
                int layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
                // In right-to-left locales the popup instead sits 20 dp in from the left edge; the
                // direction comes from the default locale, not the view.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    xOffset = dpToPx(toolbar.getResources(), 20);
                }
                popup.showAsDropDown(toolbar, xOffset, 0);
                break;
            default:
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        webView = findViewById(R.id.webview);
        backLayout = findViewById(R.id.reback_layout);
        backLayout.setOnClickListener(this);
        toolbar = findViewById(R.id.toolbar);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);

        // Both checks must pass for the traditional file; any other locale, including simplified
        // Chinese, gets privacy_cn.
        if (NetworkUtils.isChineseLocale(this) && NetworkUtils.isTraditionalChinese(this)) {
            // choose privacy_tw.html
            webView.loadUrl("file:///android_asset/privacy_tw.html");
        } else {
            // choose privacy_cn.html
            webView.loadUrl("file:///android_asset/privacy_cn.html");
        }

        webView.setWebViewClient(webViewClient);

        // The more-info button is looked up from the layout and shares this activity's onClick
        // with the back row.
        findViewById(R.id.more_info).setOnClickListener(this);
    }
}
