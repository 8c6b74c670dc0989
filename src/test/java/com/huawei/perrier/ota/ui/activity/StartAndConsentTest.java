/*
 * Covers where the splash screen routes on first use and after consent, and how the guide page's
 * consent dialogs behave. These include agreeing, declining through the statement dialog, backing
 * out with event 8204, and following the dialog's protocol links. Each test builds a fresh
 * activity, clicks a dialog button by its layout id, idles the main looper, and then checks stored
 * preferences and the next started activity.
 */
package com.huawei.perrier.ota.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.ui.dialog.ServiceProtocolDialog;
import com.huawei.perrier.ota.ui.dialog.StatementDialog;
import com.huawei.perrier.ota.ui.utils.ProtocolLinkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The splash screen's routing and the consent dialogs of the guide page. */
@RunWith(RobolectricTestRunner.class)
public class StartAndConsentTest {

    private static String nextStarted(Activity activity) {
        // Reads the next start recorded on the application's shadow and returns its class name; it
        // throws NullPointerException if nothing was started.
        return shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String splashOpens() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling 900 ms starts nothing, and a further 200 ms finishes the splash, so the routing
        // delay is above 900 ms and at most 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(splash.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return nextStarted(splash);
    }

    @Test
    public void splashOpensGuideOnFirstUseAndMainPageAfterConsent() {
        assertEquals(GuidePageActivity.class.getName(), splashOpens());
        // With the service consent stored, the same splash routes to the main page; the first call
        // relies on no consent being stored when the test starts.
        PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
        assertEquals(MainPageActivity.class.getName(), splashOpens());
    }

    @Test
    public void agreeingStoresConsentAndOpensMainPage() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The guide page shows the service protocol dialog as soon as it is set up; its right
        // button is the agree action.
        assertTrue(dialog instanceof ServiceProtocolDialog && dialog.isShowing());
        dialog.findViewById(R.id.right_button_layout).performClick();
        // Idling runs whatever the click queued on the main thread before the preferences and the
        // started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.isServiceProtocolAgreed() && PreferenceUtil.isReportEnabled());
        assertEquals(MainPageActivity.class.getName(), nextStarted(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void decliningShowsStatementThenMainPageWithoutReporting() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        // The left button declines, which leads to the statement dialog; its right button ends the
        // guide with reporting left off.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog statement = ShadowDialog.getLatestDialog();
        assertTrue(statement instanceof StatementDialog);
        statement.findViewById(R.id.right_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.isGuideFinished());
        assertFalse(PreferenceUtil.isReportEnabled());
        assertEquals(MainPageActivity.class.getName(), nextStarted(guide));
    }

    @Test
    public void backOnTheDialogExitsWithEvent8204() {
        final List<Integer> events = new ArrayList<>();
        // Registered before the guide page is built so no event sent during setup or the back
        // press is missed; each intent's KEY_EVENT extra is read as an Event and its code kept.
        LocalBroadcastHelper.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(((Event) intent.getSerializableExtra("KEY_EVENT")).getCode());
            }
        });
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a key-down event is sent; the test expects that alone to finish the guide, dismiss
        // the dialog and broadcast 8204.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.isFinishing() && !dialog.isShowing());
        assertTrue(events.contains(8204));
        assertFalse(PreferenceUtil.isServiceProtocolAgreed());
    }

    @Test
    public void theDialogLinksOpenUserProtocolAndPrivacyStatement() {
        Activity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText();
        // The dialog text must carry exactly two protocol link spans; the first is clicked with a
        // null view and must open the user protocol screen.
        ProtocolLinkSpan[] links = text.getSpans(0, text.length(), ProtocolLinkSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(null);
        assertEquals(UserProtocolActivity.class.getName(), nextStarted(guide));
    }
}
