package com.huawei.perrier.ota.ui.activity;

import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.host.GlassesStub;
import com.huawei.perrier.host.ShadowXml;
import com.huawei.perrier.host.UpdateServerStub;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.base.network.OkhttpUtils;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ServerConfig;
import com.huawei.perrier.ota.spp.GlassesSession;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.ui.utils.MyCircleView;
import com.huawei.perrier.ota.ui.utils.Notifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Installing firmware on the glasses stand-in, force flush, and the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class FirmwareInstallTest {
    private static final String NEWER = "1.0.0.21";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same length is set as the glasses' otaImageLength before each install, and the image
     * they receive is compared with these bytes one by one.
     */
    private final byte[] firmware = new byte[60000];
    private GlassesSession session;
    private UpdateServerStub server;
    private ServiceController<HOTAService> hota;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same image bytes on every run, so a failed comparison can be
        // repeated.
        new Random(11).nextBytes(firmware);
        // At 80 percent the phone's battery lets the install go ahead;
        // lowPhoneBatteryRefusesTheInstall drops it to 15.
        phoneBattery(80);
        session = new GlassesSession();   // the glasses report 1.0.0.20
        File packages = tmp.newFolder();
        // The zip is named after the newer version and holds one PERRIER_ entry with the image;
        // the server below is built on this folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(packages, NEWER + ".zip")))) {
            out.putNextEntry(new ZipEntry("PERRIER_" + NEWER + ".bin"));
            out.write(firmware);
        }
        server = new UpdateServerStub(packages);
        // Points the app's server configuration at the test server, so version checks and
        // downloads reach it.
        ServerConfig.setBaseUrl(server.getBaseUrl());
        hota = Robolectric.buildService(HOTAService.class).create();
        GlassesSession.bindable(hota.get());
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Network calls are cancelled before the server they use is closed.
        OkhttpUtils.getInstance().cancelAll();
        session.close();
        hota.destroy();
        server.close();
    }

    private void phoneBattery(int level) {
        // A sticky broadcast stays with the system, so code that registers for
        // ACTION_BATTERY_CHANGED later still reads it; with a scale of 100, a level of 15 means 15
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static String text(Object owner, int id) {
        // Dialog and Activity share no findViewById supertype, so the owner is cast to whichever
        // it is; any other type throws ClassCastException.
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The notification SppClientService keeps in the foreground. */
    private static Notification notification() {
        // Reads the last notification the service in SPPClientManager.clientService passed to
        // startForeground.
        return shadowOf(SPPClientManager.clientService).getLastForegroundNotification();
    }

    /** Opens the OTA screen connected to the glasses and downloads the newer firmware on Wi-Fi. */
    private OTAActivity downloadOnOtaScreen() {
        session.connect();
        PreferenceUtil.saveDeviceAddress(GlassesStub.ADDRESS);   // as MainPage keeps it
        // The instance that connect started is registered for binding before the OTA screen is
        // built, so the screen's bind reaches it.
        GlassesSession.bindable(SPPClientManager.clientService);
        Intent intent = new Intent(app, OTAActivity.class)
                .putExtra("hota_Find_New_Version", "normal_Enter_OtaActivity");
        screen = Robolectric.buildActivity(OTAActivity.class, intent).setup();
        OTAActivity ota = (OTAActivity) screen.get();
        waitFor("the offer", () -> shown(ota, R.id.btn_download));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Clearing first leaves Wi-Fi as the only network, and it is also made active, so the
        // phone reads as on Wi-Fi when the download button is pressed.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ota.findViewById(R.id.btn_download).performClick();
        return ota;
    }

    private OTAActivity readyToUpdate() {
        OTAActivity ota = downloadOnOtaScreen();
        waitFor("the Update button", () -> shown(ota, R.id.btn_update));
        // Tells the glasses the image length to receive; every test that installs sets it before
        // tapping Update.
        session.glasses.otaImageLength = firmware.length;
        return ota;
    }

    /** The glasses restart into the new firmware; Android reports their link back. */
    private void restartGlasses(String version) throws InterruptedException {
        session.glasses.softVersion = version;
        // The version is set before the restart, so the glasses report NEWER when the app reads
        // them again; the ACL_CONNECTED broadcast carries their device, as Android sends when a
        // link comes up.
        session.glasses.restart();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, session.glasses.getDevice()));
    }

    /** After the success the user turns Bluetooth off; minutes later no restart timeout may fire. */
    private static void bluetoothOffLater() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Three minutes of looper time runs any delayed restart check that is still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    }

    @Test
    public void updateSendsTheFirmwareThenWaitsForTheRestartAndShowsSuccess() throws Exception {
        OTAActivity ota = readyToUpdate();
        ota.findViewById(R.id.btn_update).performClick();
        MyCircleView ring = ota.findViewById(R.id.pb_ota);
        waitFor("the updating view", () -> shown(ota, R.id.btn_cancel_update));
        waitFor("progress on the ring", () -> ring.getProgress() > 0);
        String waiting = ota.getString(R.string.update_wait_device);
        waitFor("the wait for the restart", () -> waiting.equals(text(ota, R.id.ota_title)));
        // Once the app waits for the restart, the glasses must hold exactly the image from setUp:
        // every byte sent once and in order.
        assertArrayEquals(firmware, session.glasses.otaImage.toByteArray());

        restartGlasses(NEWER);
        String done = ota.getString(R.string.update_done);
        waitFor("the success view", () -> done.equals(text(ota, R.id.ota_title)));
        assertEquals(ota.getString(R.string.current_version_success, NEWER), text(ota, R.id.ota_tips));
        assertEquals(100, ring.getProgress());
        assertEquals(ota.getString(R.string.update_success),
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        bluetoothOffLater();
        // No dialog may appear after Bluetooth goes off, because the update had already succeeded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forceFlushSendsTheFilePickedOnMainPage() throws Exception {
        // The picked file holds the raw image, not a zip, under a name that carries the newer
        // version.
        File file = tmp.newFile("EYEWEAR_" + NEWER + ".bin");
        Files.write(file.toPath(), firmware);
        session.glasses.otaImageLength = firmware.length;
        PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class).create();
        session.runService();
        // MainPage is created and runService called first, so the service it started exists; that
        // service is then registered for binding before the page starts.
        GlassesSession.bindable(SPPClientManager.clientService);
        MainPageActivity page = main.start().resume().visible().get();
        waitFor("connected", () -> page.getString(R.string.connected).equals(text(page, R.id.state)));
        page.findViewById(R.id.forceflush_button).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The result is delivered for the chooser's intent as if the user had picked the file, and
        // MainPage then starts the flush screen with the intent built below.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent flush = shadowOf(page).getNextStartedActivity();
        screen = Robolectric.buildActivity(ForceFlushActivity.class, flush).setup();
        ForceFlushActivity flushScreen = (ForceFlushActivity) screen.get();
        String current = flushScreen.getString(R.string.current_rom_version, "1.0.0.20");
        waitFor("the glasses' version", () -> current.equals(text(flushScreen, R.id.current_rom_version)));

        flushScreen.findViewById(R.id.btn_update).performClick();
        String waiting = flushScreen.getString(R.string.update_wait_device);
        waitFor("the wait for the restart", () -> waiting.equals(text(flushScreen, R.id.tv_progress_state)));
        assertArrayEquals(firmware, session.glasses.otaImage.toByteArray());
        restartGlasses(NEWER);
        waitFor("the success view", () -> shown(flushScreen, R.id.tv_current_is_new_version));
        assertEquals(flushScreen.getString(R.string.update_done), text(flushScreen, R.id.ll_update_result));
        assertEquals(flushScreen.getString(R.string.current_version_success, NEWER),
                text(flushScreen, R.id.tv_current_is_new_version));
        bluetoothOffLater();
        // After three minutes with Bluetooth off the result still reads update done, so nothing
        // that ran later replaced it.
        assertEquals(flushScreen.getString(R.string.update_done), text(flushScreen, R.id.ll_update_result));
        // MainPage is not held in screen, so the test destroys it itself.
        main.pause().stop().destroy();
    }

    @Test
    public void notificationShowsProgressAndItsTapOpensTheOtaScreen() throws Exception {
        downloadOnOtaScreen();
        waitFor("download progress in the notification",
                () -> notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(100, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // the new-version notification (HOTAService posts it when the check can't show a dialog)
        Notifier.showNewVersion(NEWER);
        // Sending the content intent acts as the user's tap. The started intent must target the
        // OTA screen and carry NEWER, which makes the opened screen show the offer for that
        // version.
        notification().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(OTAActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NEWER, tap.getStringExtra("hota_Find_New_Version"));
        OTAActivity opened = Robolectric.buildActivity(OTAActivity.class, tap).setup().get();
        String offer = opened.getString(R.string.find_new_version, NEWER);
        waitFor("the offer", () -> offer.equals(text(opened, R.id.ota_title)) && shown(opened, R.id.btn_download));
    }

    @Test
    public void cancelDuringTransferStopsIt() throws InterruptedException {
        OTAActivity ota = readyToUpdate();
        session.glasses.chunkSize = 64;   // slow glasses: the transfer takes a while
        ota.findViewById(R.id.btn_update).performClick();
        MyCircleView ring = ota.findViewById(R.id.pb_ota);
        waitFor("the updating view", () -> shown(ota, R.id.btn_cancel_update));
        waitFor("progress on the ring", () -> ring.getProgress() > 0);
        ota.findViewById(R.id.btn_cancel_update).performClick();
        // The dialog's right button confirms the cancel; only then does the screen close.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button_layout).performClick();
        waitFor("the screen to close", ota::isFinishing);
        assertEquals(1, session.glasses.count(0x09, 0x08));
        Thread.sleep(1000);   // a window already asked for is still served
        // The packet count is taken after the first second, once any window already asked for has
        // been sent, and it must not grow during the next second; the glasses also keep no image.
        int packets = session.glasses.count(0x09, 0x04);
        Thread.sleep(1000);
        assertEquals(packets, session.glasses.count(0x09, 0x04));
        assertEquals(0, session.glasses.otaImage.size());
    }

    @Test
    public void deviceErrorShowsItsDialog() {
        OTAActivity ota = readyToUpdate();
        session.glasses.otaError = 109002;   // the glasses' battery is low
        ota.findViewById(R.id.btn_update).performClick();
        String message = ota.getString(R.string.error_ota_device_battery_low, "20%");
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null
                && message.equals(text(ShadowDialog.getLatestDialog(), R.id.tips)));
        assertEquals(ota.getString(R.string.not_update), text(ShadowDialog.getLatestDialog(), R.id.version_title));
    }

    @Test
    public void lowPhoneBatteryRefusesTheInstall() {
        OTAActivity ota = readyToUpdate();
        // The battery drops only after the download, so the offer and download run as usual; the
        // install itself is refused, and no 09 01 frame reaches the glasses.
        phoneBattery(15);
        ota.findViewById(R.id.btn_update).performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(ota.getString(R.string.error_ota_phone_battery_low, "20%"),
                text(ShadowDialog.getLatestDialog(), R.id.tips));
        assertEquals(0, session.glasses.count(0x09, 0x01));
    }
}
