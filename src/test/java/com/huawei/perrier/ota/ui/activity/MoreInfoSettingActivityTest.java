/*
 * Opens the More info screen and clicks each row in turn, checking the intent each click starts;
 * the forum row starts nothing until its confirm dialog's positive button is pressed.
 */
package com.huawei.perrier.ota.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.huawei.perrier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each row of More info opens its screen or intent; the forum link only after its confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoSettingActivityTest {
    private MoreInfoSettingActivity activity;

    /**
     * Returns the next intent the activity started, or null if the click started none; reading it
     * consumes it, so each row is checked right after its own click.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirIntents() {
        activity = Robolectric.buildActivity(MoreInfoSettingActivity.class).setup().get();

        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click(R.id.device_manage).getAction());
        assertEquals(DeviceInfoActivity.class.getName(), click(R.id.device_info).getComponent().getClassName());
        Intent dial = click(R.id.hotline);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());
        assertEquals(IntroductionActivity.class.getName(), click(R.id.declare).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(R.id.about).getComponent().getClassName());

        // The click only shows the dialog, so nothing is queued yet. After the positive button,
        // the main looper is idled so that any work the button queued runs before the forum intent
        // is read.
        assertEquals(null, click(R.id.pollen_bbs));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.forum_url)), forum.getData());
    }
}
