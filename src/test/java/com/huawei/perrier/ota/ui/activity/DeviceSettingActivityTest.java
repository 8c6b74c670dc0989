/*
 * Drives the device-settings screen against connected glasses. After the first read, the switches
 * and double-tap labels must match the glasses, and no write may have been sent. The test then
 * toggles greeting, picks a double-tap option, answers a wear write with refusals and finally
 * drops the link. A second test clears the link's stored address before opening the screen and
 * still expects wear detection to be read from the glasses.
 */
package com.huawei.perrier.ota.ui.activity;

import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.android.bluetooth.BtTwsWearDetectionEx;
import com.huawei.perrier.R;
import com.huawei.perrier.ota.spp.GlassesSession;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * DeviceSetting reads the glasses' settings without writing them, writes once per user
 * toggle, reverts once when the glasses refuse, sets double-tap, and closes on a disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {

    private static String text(DeviceSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void readsWritesRevertsAndCloses() throws Exception {
        try (GlassesSession session = new GlassesSession()) {
            // A left tap of 0 is what the screen must show as the voice-assistant label checked
            // below.
            session.glasses.leftTap = 0;
            BtTwsWearDetectionEx.setTwsWearDetectionSupport(session.glasses.getDevice(), 1);
            session.connect();
            DeviceSettingActivity screen = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
            Switch greeting = screen.findViewById(R.id.respect_button);
            Switch wear = screen.findViewById(R.id.perception_button);
            waitFor("settings read", () -> greeting.isChecked() && wear.isChecked());
            assertEquals(screen.getString(R.string.enable_voice_assistant), text(screen, R.id.double_click_left_content));
            assertEquals(screen.getString(R.string.play_pause), text(screen, R.id.double_click_right_content));
            // Both counts are zero here, so loading the values into the switches did not echo back
            // as writes to the glasses.
            assertEquals(0, session.glasses.count(0x2B, 0x0E) + session.glasses.count(0x2B, 0x10));

            greeting.performClick();
            waitFor("greeting off", () -> !session.glasses.greeting);
            assertEquals(1, session.glasses.count(0x2B, 0x0E));

            screen.findViewById(R.id.double_click_right).performClick();
            ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_content);
            // Item 2 of the options list is the no-action choice, which the glasses then hold as
            // 255 for the right tap.
            shadowOf(options).performItemClick(2);
            waitFor("no action on the right", () -> screen.getString(R.string.double_click_no)
                    .equals(text(screen, R.id.double_click_right_content)));
            assertEquals(255, session.glasses.rightTap);

            // From here the glasses refuse every wear write (the test answers in their place).
            session.glasses.close();
            // The frame starts with the same 2B 10 pair counted as the wear write, so the app
            // takes it as the reply to that write.
            byte[] refusal = {0x2B, 0x10, 0x7F, 0x04, 0, 0, 0, 1};
            wear.performClick();
            session.glasses.push(refusal);
            // The tap turned the switch off; waiting for isChecked means it went back on, which is
            // the single revert this test expects.
            waitFor("switch reverted", wear::isChecked);
            session.glasses.push(refusal);   // would meet a second write, had the revert written
            // Half a second of looper time plus half a second of real time gives a write caused by
            // the revert time to meet the second refusal. The switch must stay on and only one
            // error toast may show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(wear.isChecked());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.error_setting_msg), ShadowToast.getTextOfLatestToast());

            // Dropping the link must finish the screen by itself, with no user action.
            ConnectionManager.disconnect();
            waitFor("screen closed", screen::isFinishing);
        }
    }

    @Test
    public void readsWearDetectionFromTheGlassesWithoutAnAddress() {
        try (GlassesSession session = new GlassesSession()) {
            session.connect();
            // The link has lost its address, as when the connection drops during loading.
            ReflectionHelpers.setField(SPPClientManager.clientService, "deviceAddress", null);
            DeviceSettingActivity screen = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();
            Switch wear = screen.findViewById(R.id.perception_button);
            waitFor("wear detection read", wear::isChecked);
        }
    }
}
