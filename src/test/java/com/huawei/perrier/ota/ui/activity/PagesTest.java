/*
 * Builds each page screen and checks that its WebView loaded a bundled asset with a heading. Links
 * are fed to the screen's WebViewClient as if tapped: an external link waits for a confirm dialog
 * before a view intent, and the privacy asset link opens the privacy screen. The last test toggles
 * consent through the privacy screen's popup and reads the result back from PreferenceUtil.
 */
package com.huawei.perrier.ota.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The four pages show their bundled HTML; a link asks before leaving, the user protocol's
 * privacy link opens the privacy page, and the privacy page's popup withdraws and gives consent.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The page the screen loaded is a bundled asset with a heading; returns its HTML. */
    private static String bundledPage(Activity activity) throws Exception {
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<h1>"));
            return html;
        }
    }

    private static boolean tapLink(Activity activity, String url) {
        // Calls the screen's WebViewClient the way the WebView would for a tapped link; true means
        // the client handled the URL and the WebView does not load it.
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void pagesShowHtmlAndHandleLinks() throws Exception {
        bundledPage(Robolectric.buildActivity(OpenSourceActivity.class).setup().get());

        Activity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        bundledPage(intro);
        // The external link is taken by the client, but no intent exists until the dialog's
        // positive button is pressed and the looper idled.
        assertTrue(tapLink(intro, "https://example.com/"));
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/"), view.getData());

        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class).setup().get();
        assertTrue(bundledPage(protocol).contains("privacy_cn"));
        // The client takes the privacy asset link and opens the privacy statement screen.
        assertTrue(tapLink(protocol, "file:///android_asset/privacy_cn.html"));
        assertEquals(PrivacyStatementActivity.class.getName(),
                shadowOf(protocol).getNextStartedActivity().getComponent().getClassName());
    }

    private static void tapPopupEntry(PrivacyStatementActivity privacy) {
        privacy.findViewById(R.id.more_info).performClick();
        // The popup is not in the activity's view tree, so it is found as the last view added to
        // the window manager, taken to be the one more_info just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(privacy.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.privacy_statement_on).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void privacyPopupChangesConsent() throws Exception {
        // Consent is stored first so the popup entry starts in withdraw mode, which asks through a
        // dialog. The second tap finds consent withdrawn and grants it with no dialog.
        PreferenceUtil.putBoolean("STATEMENT_AGREE", true);
        PrivacyStatementActivity privacy = Robolectric.buildActivity(PrivacyStatementActivity.class).setup().get();
        bundledPage(privacy);

        tapPopupEntry(privacy);   // agreed: the withdraw dialog asks first
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button_layout).performClick();
        assertFalse(PreferenceUtil.isStatementAgreed());

        tapPopupEntry(privacy);   // withdrawn: the entry gives consent again
        assertTrue(PreferenceUtil.isStatementAgreed());
    }
}
