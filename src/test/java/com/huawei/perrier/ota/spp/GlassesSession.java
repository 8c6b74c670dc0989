package com.huawei.perrier.ota.spp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.perrier.host.GlassesStub;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.base.event.Event;
import com.huawei.perrier.ota.base.util.LocalBroadcastHelper;
import com.huawei.perrier.ota.spp.callback.DeviceInfo;
import com.huawei.perrier.ota.spp.callback.ProtocolCallback;
import com.huawei.perrier.ota.spp.client.SppClientService;
import com.huawei.perrier.ota.spp.client.function.SPPClientManager;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;
import com.huawei.perrier.ota.ui.activity.MainPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test plumbing: the glasses stand-in, the SppClientService Android would run for the app, and
 * the event codes the app broadcasts.
 */
public class GlassesSession implements AutoCloseable {
    public final GlassesStub glasses;
    public final List<Integer> events = new CopyOnWriteArrayList<>();
    private ServiceController<SppClientService> service;
    private ServiceController<HOTAService> hota;
    private ActivityController<MainPageActivity> main;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(((Event) intent.getSerializableExtra("KEY_EVENT")).getCode());
        }
    };

    public GlassesSession() {
        // The app's singletons outlive a Robolectric test: give them this test's adapter and
        // an empty queue, as a fresh process would have.
        SPPClientManager.getInstance().bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ProtocolAPI.getInstance().clearQueue();
        ProtocolAPI.getInstance().endOta();
        DeviceInfo.setDeviceName("");
        DeviceInfo.setSoftVersion("");
        glasses = new GlassesStub("1.0.0.20", "HL1PERRIERM", "SN0123456789", 80, 65, 40);
        LocalBroadcastHelper.register(receiver);
    }

    /** Lets bindService hand this running service to the screens, as Android would. */
    public static void bindable(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Opens MainPage as its launcher would; Android runs the services it binds and starts while it comes up. */
    public MainPageActivity openMainPage() {
        hota = Robolectric.buildService(HOTAService.class).create();
        bindable(hota.get());
        main = Robolectric.buildActivity(MainPageActivity.class).create();
        runService();
        return main.start().resume().visible().get();
    }

    /** Runs the SppClientService the app asked Android to start. */
    public void runService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SppClientService.class.getName().equals(intent.getComponent().getClassName()) && service == null) {
                service = Robolectric.buildService(SppClientService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Starts the link the way MainPage does, without a screen, and waits for its check. */
    public void connect() {
        ProtocolAPI.getInstance().initConfig();
        runService();
        ConnectionManager.connectDevice(GlassesStub.ADDRESS);
        waitFor("link check (event 7)", () -> events.contains(7));
    }

    /** Runs a ProtocolAPI request and returns what it succeeds with. */
    public static Object call(Consumer<ProtocolCallback> request) {
        Object[] result = new Object[1];
        Integer[] failure = new Integer[1];
        boolean[] done = new boolean[1];
        request.accept(new ProtocolCallback() {
            @Override
            public void onFailed(int errorCode) {
                failure[0] = errorCode;
                done[0] = true;
            }

            @Override
            public void onSuccess(Object value) {
                result[0] = value;
                done[0] = true;
            }
        });
        waitFor("an answer", () -> done[0]);
        if (failure[0] != null) {
            fail("failed with " + failure[0]);
        }
        return result[0];
    }

    /** Lets the main looper and the app's threads run until done, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
            hota.destroy();
        }
        LocalBroadcastHelper.unregister(receiver);
        glasses.close();
        if (service != null) {
            service.destroy();
        }
    }
}
