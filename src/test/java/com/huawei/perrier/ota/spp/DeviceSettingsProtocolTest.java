/*
 * Reads the double-tap, greeting and wear settings from the connected glasses and changes all
 * three. It then checks both the state the glasses now hold and a second read through ProtocolAPI.
 */
package com.huawei.perrier.ota.spp;

import static com.huawei.perrier.ota.spp.GlassesSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.perrier.ota.spp.callback.ClickState;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The double-tap, greeting and wear settings read from and written to the glasses. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsProtocolTest {

    @Test
    public void readsAndChangesTheSettings() {
        try (GlassesSession session = new GlassesSession()) {
            session.connect();
            ProtocolAPI api = ProtocolAPI.getInstance();
            // Set directly on the glasses before the first read. The right side and both switches
            // read as 1.
            session.glasses.leftTap = 0;
            ClickState taps = (ClickState) call(api::getDoubleClickAction);
            assertEquals(0, taps.getLeftAction());
            assertEquals(1, taps.getRightAction());
            assertEquals(1, call(api::getGreetSetting));
            assertEquals(1, call(api::getWearSetting));

            // Side 2 is the right glass. The glasses store the 255 as sent, as the next asserts
            // show.
            call(callback -> api.setDoubleClickAction(2, 255, callback));
            call(callback -> api.setGreetEnable(false, callback));
            call(callback -> api.setWearEnable(false, callback));
            assertEquals(255, session.glasses.rightTap);
            assertFalse(session.glasses.greeting);
            assertFalse(session.glasses.wearDetection);
            // The glasses hold 255, yet reading the setting back gives -1 for the right action.
            assertEquals(-1, ((ClickState) call(api::getDoubleClickAction)).getRightAction());
            assertEquals(0, call(api::getGreetSetting));
            assertEquals(0, call(api::getWearSetting));
        }
    }
}
