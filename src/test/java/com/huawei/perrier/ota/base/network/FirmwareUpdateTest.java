/*
 * Runs the firmware check and download end to end under Robolectric. setUp serves zip packages
 * from a temporary folder through UpdateServerStub and points ServerConfig at it. It also starts a
 * GlassesSession reporting DEVICE and creates HOTAService. Tests then drive MainPageActivity or
 * OTAActivity and use GlassesSession.waitFor to wait, under a label, until a screen or
 * session.events shows the expected state. The helpers build packages and open screens, keeping
 * every controller for tearDown. They also set an active Wi-Fi network before tapping Download.
 * tearDown destroys the screens and cancels HTTP calls first, then closes the session, service and
 * server.
 */
package com.huawei.perrier.ota.base.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.huawei.perrier.R;
import com.huawei.perrier.host.ShadowXml;
import com.huawei.perrier.host.UpdateServerStub;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ServerConfig;
import com.huawei.perrier.ota.spp.GlassesSession;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.ui.activity.MainPageActivity;
import com.huawei.perrier.ota.ui.activity.OTAActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Firmware check and download against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class FirmwareUpdateTest {
    private static final String DEVICE = "1.0.0.20";
    /**
     * Differs from DEVICE only in the last part. A NEWER package is offered, while a package named
     * DEVICE gives the up-to-date title.
     */
    private static final String NEWER = "1.0.0.21";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from the fixed seed 9, so every run builds the same bytes. The download test
     * compares the unzipped file with this array.
     */
    private final byte[] firmware = new byte[300000];
    private File packages;
    private UpdateServerStub server;
    private GlassesSession session;
    private ServiceController<HOTAService> hota;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        new Random(9).nextBytes(firmware);
        packages = tmp.newFolder();
        server = new UpdateServerStub(packages);
        // Must be set before any screen or service starts a check, which is why it happens in
        // setUp.
        ServerConfig.setBaseUrl(server.getBaseUrl());
        session = new GlassesSession();   // the glasses report DEVICE
        hota = Robolectric.buildService(HOTAService.class).create();
        GlassesSession.bindable(hota.get());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        OkhttpUtils.getInstance().cancelAll();
        session.close();
        hota.destroy();
        server.close();
    }

    /**
     * Writes version.zip into the served folder with one entry, PERRIER_version.bin, holding bin.
     * Calling it again for the same version replaces the file, which the MD5 test relies on.
     */
    private File addPackage(String version, byte[] bin) throws IOException {
        File zip = new File(packages, version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("PERRIER_" + version + ".bin"));
            out.write(bin);
        }
        return zip;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The controller is only built here and recorded for tearDown; each caller decides how far to
     * drive its lifecycle.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller;
    }

    /** Opens the OTA screen as its normal entry does, connected to the glasses. */
    private OTAActivity openOta() {
        session.connect();
        GlassesSession.bindable(SPPClientManager.clientService);
        // This extra marks the normal entry. The silent-check test instead reuses the intent the
        // main page starts.
        Intent intent = new Intent(app, OTAActivity.class).putExtra("hota_Find_New_Version", "normal_Enter_OtaActivity");
        return open(OTAActivity.class, intent).setup().get();
    }

    /** Opens the OTA screen and waits for its offer of the newer version. */
    private OTAActivity offer() {
        OTAActivity ota = openOta();
        String title = ota.getString(R.string.find_new_version, NEWER);
        // Returns only once the title names NEWER, that is, after the server's answer has reached
        // the screen.
        GlassesSession.waitFor("the new version", () -> title.equals(text(ota.findViewById(R.id.ota_title))));
        return ota;
    }

    /** Taps Download on Wi-Fi. */
    private void download(OTAActivity ota) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Other networks are cleared first, so a connected Wi-Fi network is the only and active
        // one when Download is tapped.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ota.findViewById(R.id.btn_download).performClick();
    }

    @Test
    public void silentCheckOffersNewerVersionOnMainPageAndOtaScreen() throws IOException {
        long size = addPackage(NEWER, firmware).length();
        // Stored before the page is created, so the page starts with the service agreement already
        // given.
        PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
        ActivityController<MainPageActivity> page = open(MainPageActivity.class, null).create();
        session.runService();
        GlassesSession.bindable(SPPClientManager.clientService);
        MainPageActivity main = page.start().resume().visible().get();
        GlassesSession.waitFor("the version dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.guid_dot).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.find_new_version, NEWER), text(dialog.findViewById(R.id.version_title)));

        // The right button starts the OTA screen. Its intent is taken from the shadow and driven
        // through setup here, since nothing launches it.
        dialog.findViewById(R.id.right_button_layout).performClick();
        GlassesSession.waitFor("the OTA screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        OTAActivity ota = open(OTAActivity.class, intent).setup().get();
        GlassesSession.waitFor("the offer", () -> ota.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
        assertEquals(ota.getString(R.string.find_new_version, NEWER), text(ota.findViewById(R.id.ota_title)));
        // The zip's length in MiB to one decimal: a 300000-byte zip gives 300000 / 1048576 =
        // 0.286, shown as 0.3MB. String.format uses the default locale, which sets the decimal
        // mark.
        assertEquals(ota.getString(R.string.fire_size, String.format("%.1fMB", size / 1048576.0)), text(ota.findViewById(R.id.ota_tips)));
    }

    @Test
    public void downloadChecksAndUnzipsThenOffersUpdate() throws IOException {
        addPackage(NEWER, firmware);
        OTAActivity ota = offer();
        download(ota);
        GlassesSession.waitFor("ready to update", () -> ota.findViewById(R.id.btn_update).getVisibility() == View.VISIBLE);
        assertTrue(session.events.contains(12294));   // progress
        assertEquals(ota.getString(R.string.find_new_version, NEWER), text(ota.findViewById(R.id.ota_title)));
        // The unzipped bin lands in the app's files directory as NEWER.bin and must equal the
        // firmware byte for byte.
        assertArrayEquals(firmware, Files.readAllBytes(app.getFileStreamPath(NEWER + ".bin").toPath()));
    }

    @Test
    public void packageNotMatchingItsMd5FailsTheDownload() throws IOException {
        addPackage(NEWER, firmware);
        OTAActivity ota = offer();
        // One changed byte is enough for the package's MD5 to differ from the value already read.
        firmware[0]++;
        addPackage(NEWER, firmware);   // the package changes after its filelist.xml was read
        download(ota);
        GlassesSession.waitFor("the failure dialog", () -> session.events.contains(12292));
        assertEquals(ota.getString(R.string.download_failed_back_to_mainpage), text(ShadowDialog.getLatestDialog().findViewById(R.id.tips)));
        // After the failure, the downloaded zip is gone from the files directory.
        assertFalse(app.getFileStreamPath(NEWER + ".zip").exists());
    }

    @Test
    public void packageThatDoesNotUnzipFailsTheDownload() throws IOException {
        // Raw firmware bytes under a .zip name, so fetching can finish but unzipping cannot.
        Files.write(new File(packages, NEWER + ".zip").toPath(), firmware);   // no zip archive at all
        OTAActivity ota = offer();
        download(ota);
        // Either end event stops the wait, so a reported success ends it instead of letting it
        // time out. The next line then requires that success did not happen.
        GlassesSession.waitFor("the download's end", () -> session.events.contains(12292) || session.events.contains(12293));
        assertFalse(session.events.contains(12293));   // no "download succeeded"
    }

    @Test
    public void serverWithNothingNewerSaysUpToDate() throws IOException {
        // Only a package equal to the device's version is served, so the title becomes
        // current_version_success naming DEVICE.
        addPackage(DEVICE, firmware);
        OTAActivity ota = openOta();
        String upToDate = ota.getString(R.string.current_version_success, DEVICE);
        GlassesSession.waitFor("up to date", () -> upToDate.equals(text(ota.findViewById(R.id.ota_title))));
    }
}
