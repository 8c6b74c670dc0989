/*
 * Checks that adding a network whose info is missing leaves the type NetworkUtils reports
 * unchanged.
 */
package com.huawei.perrier.ota.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** The network type is still told when a listed network is gone before its info is read. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void networkGoneBeforeItsInfoIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        int type = NetworkUtils.updateNetworkType(context);
        // Network 99 is registered with null info, as a listed network whose info is gone; the
        // second result must equal the type read before it was added.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .addNetwork(ShadowNetwork.newInstance(99), null);
        assertEquals(type, NetworkUtils.updateNetworkType(context));
    }
}
