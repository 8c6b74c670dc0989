package com.huawei.perrier.ota.spp;

import static com.huawei.perrier.ota.spp.GlassesSession.call;
import static com.huawei.perrier.ota.spp.GlassesSession.waitFor;
import static org.junit.Assert.assertEquals;

import com.huawei.perrier.ota.spp.entity.BatteryInfo;
import com.huawei.perrier.ota.spp.protocol.ProtocolAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Link frames as the reads of the socket cut them: split, run together, or with a bad CRC. */
@RunWith(RobolectricTestRunner.class)
public class LinkFramingTest {
    /** The glasses' connection check; the app acknowledges each one with 01 1D. */
    private static final byte[] CHECK = {0x01, 0x1D, 0x01, 0x00};
    private GlassesSession session;

    @Before
    public void connect() {
        session = new GlassesSession();
        session.connect();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void frameSplitAcrossReadsIsJoined() {
        session.glasses.chunkSize = 4;
        BatteryInfo battery = (BatteryInfo) call(ProtocolAPI.getInstance()::getDeviceBattery);
        assertEquals(80, battery.getLeftLevel());
        assertEquals(65, battery.getRightLevel());
        assertEquals(40, battery.getBoxLevel());
    }

    @Test
    public void framesRunTogetherAreEachHandledOnce() throws Exception {
        // 10-byte frames: the first read holds two whole frames and the start of the third
        session.glasses.chunkSize = 25;
        session.glasses.push(CHECK, CHECK, CHECK);
        waitFor("three acks", () -> session.glasses.count(0x01, 0x1D) >= 3);
        Thread.sleep(300);
        assertEquals(3, session.glasses.count(0x01, 0x1D));
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        session.glasses.corruptNext = true;
        session.glasses.push(CHECK);
        session.glasses.push(CHECK);
        waitFor("an ack", () -> session.glasses.count(0x01, 0x1D) >= 1);
        Thread.sleep(300);
        assertEquals(1, session.glasses.count(0x01, 0x1D));
    }
}
