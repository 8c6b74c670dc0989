/*
 * Starts the app in its host, Robolectric, the way a phone's launcher would: the manifest's
 * launcher activity is opened with the stand-ins attached (the glasses, GlassesStub, connected
 * over shadow Bluetooth; the update server, UpdateServerStub, on 127.0.0.1 serving the folder
 * -Dstart.packages, empty by default), each screen the app then opens is followed, the services
 * the app starts or binds are run, and the screen it reaches (with any dialog on it) is written
 * to -Dstart.png (target/start-screen.png). -Dstart.consent=true starts as a returning user who
 * has agreed already. Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.huawei.perrier.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.network.HOTAService;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.base.util.ServerConfig;
import com.huawei.perrier.ota.spp.client.SppClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File packages = new File(System.getProperty("start.packages",
                Files.createTempDirectory("packages").toString()));
        try (GlassesStub glasses = new GlassesStub("1.0.0.20", "HL1PERRIERM", "SN0123456789", 80, 65, 40);
             UpdateServerStub server = new UpdateServerStub(packages)) {
            ServerConfig.setBaseUrl(server.getBaseUrl());
            if (Boolean.getBoolean("start.consent")) {
                PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
                PreferenceUtil.put("STATEMENT_AGREE", true);
            }
            HOTAService hota = Robolectric.buildService(HOTAService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, HOTAService.class), new ComponentName(app, HOTAService.class), hota.onBind(null));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Activity screen = open(launcher.setClassName(app, entry.activityInfo.name));
            for (int step = 0; step < 50; step++) {
                runStartedServices(app);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    screen = open(next);
                }
            }
            File png = new File(System.getProperty("start.png", "target/start-screen.png"));
            writePng(screen, png);
            System.out.println("Reached " + screen.getClass().getSimpleName() + ", picture in " + png.getAbsolutePath());
        }
    }

    /** Services the screen starts while it is created run before it resumes, as on a phone. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        runStartedServices(RuntimeEnvironment.getApplication());
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static void runStartedServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SppClientService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SppClientService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** The screen's window, and the dialog showing over it, centred, drawn as a person sees them. */
    private static void writePng(Activity screen, File png) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
