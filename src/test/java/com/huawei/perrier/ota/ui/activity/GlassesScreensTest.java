/*
 * Drives the app's screens against the GlassesStub held by a new GlassesSession, so Bluetooth, the
 * link check and the glasses' answers all run in-process under Robolectric. Each test opens a
 * screen or starts the service, then polls with waitFor until an asynchronous result shows in a
 * view, in stored preferences or in the stub's public fields. setUp stores the service consent and
 * tearDown closes the session, so each test begins as a user who has accepted the agreement and
 * stops the stub's thread at the end.
 */
package com.huawei.perrier.ota.ui.activity;

import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.host.GlassesStub;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.spp.GlassesSession;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** The screens with the glasses stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class GlassesScreensTest {
    private GlassesSession session;

    @Before
    public void setUp() {
        session = new GlassesSession();
        // Stored before any screen opens, so every test starts as a user who has accepted the
        // service agreement.
        PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
    }

    @After
    public void tearDown() {
        session.close();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainPageConnectsToTheGlasses() {
        MainPageActivity page = session.openMainPage();
        // The state text is set once the connection completes on another thread, so it is polled
        // rather than read once; after that the glasses' address must be saved as the bonded MAC.
        waitFor("connected", () -> page.getString(R.string.connected).equals(text(page, R.id.state)));
        assertEquals(GlassesStub.ADDRESS, PreferenceUtil.get("BOND_MAC", ""));
    }

    /** The socket the glasses now wait on, its connect held until the test lets it go. */
    private ShadowBluetoothSocket heldSocket() throws Exception {
        // Blocking this socket's connect lets the test decide when a connection attempt may
        // complete, so it can start a second attempt while the first is still pending.
        ShadowBluetoothSocket socket = Shadow.extract(session.glasses.getDevice().createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.blockConnect();
        return socket;
    }

    @Test
    public void connectingAgainReplacesTheLinkBeingMadeOrHeld() throws Exception {
        ProtocolAPI.getInstance().initConfig();
        session.runService();
        heldSocket();
        ConnectionManager.connectDevice(GlassesStub.ADDRESS);   // still connecting
        // restart() stops the stub's reader thread, resets the device shadow and makes a fresh
        // socket, so the next heldSocket() blocks that new socket and not the first.
        session.glasses.restart();
        ShadowBluetoothSocket second = heldSocket();
        ConnectionManager.connectDevice(GlassesStub.ADDRESS);
        Thread.sleep(300);   // the first attempt ends, cancelled
        second.unblockConnect();
        waitFor("link check after connecting while connecting", () -> session.events.contains(7));

        // Cleared so the next wait sees only what the third connection produces, not the 7 left
        // over from the second.
        session.events.clear();
        session.glasses.restart();
        ShadowBluetoothSocket third = heldSocket();
        ConnectionManager.connectDevice(GlassesStub.ADDRESS);   // while connected
        Thread.sleep(3500);   // the old link's read ends (a shadow pipe gives up after its writer is gone)
        third.unblockConnect();
        waitFor("link check after connecting while connected", () -> session.events.contains(7));
    }

    @Test
    public void versionAndBatteryAreShown() {
        MainPageActivity page = session.openMainPage();
        // Polled because the levels arrive after connecting. The stub sends left, right and case
        // in one answer, and the test expects 80, 65 and 40, so the glasses row shows min(80, 65)
        // = 65.
        waitFor("battery on MainPage", () -> text(page, R.id.battery_box_tx).startsWith("40"));
        assertTrue(text(page, R.id.battery_glasses_tx).startsWith("65"));   // the lower of left and right
        assertTrue(page.findViewById(R.id.update).isEnabled());

        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        waitFor("batteries on DeviceInfo", () -> text(info, R.id.box_battery).equals("40%"));
        assertEquals("1.0.0.20", text(info, R.id.soft_version));
        assertEquals("HL1PERRIERM", text(info, R.id.hw_version));
        assertEquals("SN0123456789", text(info, R.id.sn_tx));
        assertEquals("80%", text(info, R.id.left_battery));
        assertEquals("65%", text(info, R.id.right_battery));
    }

    @Test
    public void languageChosenIsSetOnTheGlasses() {
        session.connect();
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.language_content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanguageSettingActivity.class)
                .putStringArrayListExtra("infoList", new ArrayList<>(Arrays.asList(names)));
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.language_listview);
        shadowOf(list).performItemClick(1);   // zh_CN
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The row choice takes effect only after the confirm dialog's right button. The stub then
        // stores the UTF-8 value of the set command in its language field, which the wait polls.
        confirm.findViewById(R.id.right_button_layout).performClick();
        waitFor("language set", () -> "zh_CN".equals(session.glasses.language));
    }

    @Test
    public void rowsAfterAnUnknownEntrySetTheirOwnLanguage() {
        session.connect();
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.language_content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanguageSettingActivity.class)
                .putStringArrayListExtra("infoList", new ArrayList<>(Arrays.asList("Klingon", names[1], names[2])));
        LanguageSettingActivity screen = Robolectric.buildActivity(LanguageSettingActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.language_listview);
        shadowOf(list).performItemClick(1);   // zh_CN
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button_layout).performClick();
        waitFor("language set", () -> "zh_CN".equals(session.glasses.language));
    }

    @Test
    public void timeAndLanguageAreSentOnConnect() {
        // The stub starts on zh_CN so the wait below passes only once the app itself sends en_GB
        // on connect.
        session.glasses.language = "zh_CN";
        session.openMainPage();
        waitFor("language pushed", () -> "en_GB".equals(session.glasses.language));
        // The stub keeps the last time set as unsigned seconds since 1970, or -1 before any set,
        // so this holds only if the app sent a time within a minute of the test clock.
        assertTrue(Math.abs(session.glasses.timeSeconds - System.currentTimeMillis() / 1000) < 60);
    }
}
