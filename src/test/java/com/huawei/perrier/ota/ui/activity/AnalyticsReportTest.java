/*
 * Opens MainPage with the statement consent set on or off and waits for the glasses' version
 * event. With consent, exactly one PSI record must carry the glasses' serial, version and model.
 * Without consent, a.reported() and a.pending() must both stay empty.
 */
package com.huawei.perrier.ota.ui.activity;

import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.huawei.hianalytics.c.a;
import com.huawei.perrier.ota.AppConstants;
import com.huawei.perrier.ota.base.util.PreferenceUtil;
import com.huawei.perrier.ota.spp.GlassesSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The glasses' version, once it arrives on MainPage, goes to the analytics SDK only with consent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportTest {
    private GlassesSession session;

    @Before
    public void setUp() {
        session = new GlassesSession();
        // The service agreement is stored the same way in both tests, so the STATEMENT_AGREE flag
        // set in versionArrives is the only difference between them.
        PreferenceUtil.put("SERVICE_AGREE", AppConstants.SERVICE_AGREE_VALUE);
        a.clear();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** Opens MainPage with the glasses connected and waits until their version has arrived. */
    private void versionArrives(boolean consent) {
        PreferenceUtil.put("STATEMENT_AGREE", consent);
        session.openMainPage();
        // The event list is filled by the session's receiver, so this wait ends only once MainPage
        // has handled the version, before any check on reporting.
        waitFor("the device version (event 4096)", () -> session.events.contains(4096));
    }

    @Test
    public void versionIsReportedWithConsent() {
        versionArrives(true);
        waitFor("the report", () -> !a.reported().isEmpty());
        List<Map.Entry<String, LinkedHashMap<String, String>>> events = a.reported();
        assertEquals(1, events.size());
        assertEquals("PSI", events.get(0).getKey());
        assertEquals("SN0123456789", events.get(0).getValue().get("device_sn"));
        assertEquals("1.0.0.20", events.get(0).getValue().get("device_ip"));
        assertEquals("BTFPERRIERA-EYEWEAR", events.get(0).getValue().get("device_model"));
    }

    @Test
    public void nothingIsReportedWithoutConsent() throws InterruptedException {
        versionArrives(false);
        // Without consent there is nothing to wait for, so the test sleeps a second to give a late
        // report time to appear before both lists are checked.
        Thread.sleep(1000);
        assertTrue(a.reported().isEmpty() && a.pending().isEmpty());
    }
}
