/*
 * Drives the analytics SDK through one Robolectric test. AnalyticsReporter.init registers the
 * app's analytics_url under the package key, and the test checks that the config, settings,
 * package and preference helpers read back what was written. It then caches one event under the
 * package name plus -maint and calls upgradeAppData with the bare package name. Before checking
 * that exactly that event was reported, it waits up to five seconds for a latch task queued on
 * TaskExecutor after the upgrade call.
 */
package com.huawei.hianalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.perrier.R;
import com.huawei.perrier.ota.base.util.AnalyticsReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK's config look-ups, package and preference helpers, and upgradeAppData. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDataManagerTest {
    @Test
    public void configReadsBackAndUpgradeHandsCachedEventsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsReporter.init(context);
        String url = context.getString(R.string.analytics_url);
        // init must run first: until setConfigValue overwrites it, the value under this package
        // and the oper type is the analytics_url string.
        assertEquals(url, ConfigAccessor.getValue("com.huawei.perrier", "oper"));
        assertTrue(SdkSettingsAccessor.getKeySet().contains("com.huawei.perrier"));
        assertEquals(Collections.singletonList(url), Arrays.asList(SdkSettingsAccessor.getServerUrl()));
        // The value comes first, then the package and type. The two asserts after setDuration read
        // back "on" and 30.
        ConfigParamAccessor.setConfigValue("on", "com.huawei.perrier", "oper");
        ConfigParamAccessor.setDuration(30L, "com.huawei.perrier", "oper");
        assertEquals("on", ConfigAccessor.getValue("com.huawei.perrier", "oper"));
        assertEquals(30L, ConfigParamAccessor.getLongParam("com.huawei.perrier", "oper"));
        assertTrue(PackageUtils.isPackageInstalled(context.getPackageName()));
        PreferencesUtils.putLong("last_report", 42L, context);
        assertEquals(42L, PreferencesUtils.getLong("last_report", 0L, context));

        com.huawei.hianalytics.c.a.clear();
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("device_sn", "SN1");
        // Outer key is the package plus -maint, the inner key holds the event list. The report
        // below shows that upgradeAppData found the entry from the bare package name.
        Map<String, Map<String, List<EventRecord>>> cached = new HashMap<>();
        cached.put("com.huawei.perrier-maint", Collections.singletonMap("k",
                Collections.singletonList(new EventRecord("PSI", values))));
        UpgradeDataManager.getInstance().setUpgradeData(cached, "tag");
        UpgradeDataManager.getInstance().upgradeAppData("com.huawei.perrier");
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued after upgradeAppData; results are inspected only once it has
        // run.
        TaskExecutor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        List<Map.Entry<String, LinkedHashMap<String, String>>> reported = com.huawei.hianalytics.c.a.reported();
        // One event only, keyed by its id PSI, with its device_sn value unchanged.
        assertEquals(1, reported.size());
        assertEquals("PSI", reported.get(0).getKey());
        assertEquals("SN1", reported.get(0).getValue().get("device_sn"));
    }
}
