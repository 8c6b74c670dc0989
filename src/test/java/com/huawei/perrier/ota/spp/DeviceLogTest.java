/*
 * Connects a GlassesSession and asks ProtocolAPI.getLogContent for the log from offset 0 with
 * count 512 and a callback, through GlassesSession.call. It then checks that device.log in the log
 * folder is GlassesStub.LOG_SIZE bytes long and starts with the glasses' log bytes.
 */
package com.huawei.perrier.ota.spp;

import static com.huawei.perrier.ota.spp.GlassesSession.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.huawei.perrier.host.GlassesStub;
import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.StorageDirs;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** getLogContent reads the glasses' whole log and writes it to the log folder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogTest {

    @Test
    public void writesTheDeviceLog() throws Exception {
        try (GlassesSession session = new GlassesSession()) {
            session.connect();
            call(callback -> ProtocolAPI.getInstance().getLogContent(ByteUtil.intToBytes(0), 512L, callback));
            byte[] written = Files.readAllBytes(new File(StorageDirs.getLogDir(), "device.log").toPath());
            assertEquals(GlassesStub.LOG_SIZE, written.length);
            // Only the first log.length bytes are compared; the whole file's size is checked
            // separately against LOG_SIZE.
            assertArrayEquals(session.glasses.log, Arrays.copyOf(written, session.glasses.log.length));
        }
    }
}
