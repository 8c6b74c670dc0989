/*
 * Runs the first-use path. With no bonded glasses, MainPage starts the welcome page; once a
 * GlassesSession exists and the welcome page resumes, it finishes and starts the tap-gesture
 * guide, which back closes. The main page, the welcome page and the HOTA service are driven
 * through Robolectric controllers, so the finally block can tear them down explicitly.
 */
package com.huawei.perrier.ota.ui.activity;

import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.spp.GlassesSession;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * With no bonded glasses MainPage opens the welcome page; once the glasses show as
 * connected the welcome page opens the tap-gesture guide, which back closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomePageActivityTest {

    @Test
    public void welcomeThenClickGuide() {
        // The client manager's adapter is set and enabled before any stub exists, so the main page
        // finds Bluetooth on but no bonded glasses.
        SPPClientManager.getInstance().bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<HOTAService> hota = Robolectric.buildService(HOTAService.class).create();
        GlassesSession.bindable(hota.get());
        ActivityController<MainPageActivity> mainPage = Robolectric.buildActivity(MainPageActivity.class).setup();
        MainPageActivity main = mainPage.get();
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda; each poll consumes a started
        // intent, so the intent checked is the last one read.
        waitFor("welcome page", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && WelcomePageActivity.class.getName().equals(next[0].getComponent().getClassName()));

        ActivityController<WelcomePageActivity> welcome = Robolectric.buildActivity(WelcomePageActivity.class, next[0]).setup();
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
        // The stub is created only now, so the glasses first appear on the welcome page's resume;
        // try-with-resources closes the session before the finally block tears down the
        // controllers.
        try (GlassesSession session = new GlassesSession()) {
            welcome.pause().resume();   // back from the Bluetooth settings, the glasses now connected
            waitFor("click guide", () -> welcome.get().isFinishing());
            Intent guide = shadowOf(welcome.get()).getNextStartedActivity();
            assertEquals(ClickGuideActivity.class.getName(), guide.getComponent().getClassName());

            ClickGuideActivity screen = Robolectric.buildActivity(ClickGuideActivity.class, guide).setup().get();
            assertNotNull(screen.findViewById(R.id.click_guide_picture));
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        } finally {
            // Torn down in reverse order of creation.
            welcome.pause().stop().destroy();
            mainPage.pause().stop().destroy();
            hota.destroy();
        }
    }
}
