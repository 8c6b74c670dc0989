/*
 * Stand-in for the Bluetooth glasses (a device named "... EYEWEAR"), which can't be had. Over Robolectric's
 * shadow Bluetooth it is a bonded, connected device found through the A2DP and HEADSET profile
 * proxies, and it talks the app's protocol on the RFCOMM socket the app opens:
 *   - once the socket connects it starts the link check (7F pass code, see CcmpDataHandleHelper);
 *   - it reads the app's link frames (5A, see LinkDataHandleHelper), drops those whose CRC fails,
 *     joins fragments and answers each command from the public fields below: version, hardware
 *     version, SN and battery levels as given; double-tap, greeting, wear and language values that
 *     a set changes and a get returns; the time the app sets;
 *   - OTA: after 09 09 it asks for otaImageLength bytes (set it to the firmware file's length) in
 *     windows of 8 packets, keeps what arrives in otaImage, reports progress (09 05) and the
 *     result (09 06); with otaError set it answers the first window with that error (09 07);
 *   - device log: it answers 8A F2 requests from a log of a few lines, zero-filled to the
 *     LOG_SIZE bytes the app reads.
 * Every message the app sends (its app data once joined) is kept in received. restart() drops
 * the link and waits for a new connection, as the glasses do after an update. A test creates it
 * before the app looks for devices and closes it at the end (see GlassesSession in the tests).
 */
package com.huawei.perrier.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.huawei.perrier.ota.base.util.ByteUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GlassesStub implements Closeable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "SMART EYEWEAR";
    /** The size of the device log the app reads (ProtocolAPI.handleLogData). */
    public static final int LOG_SIZE = 2076672;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int OK = 100000;
    private static final int PASS_CODE = 0x13572468;
    /** OTA packet size the glasses report: link frame with 9 bytes around the file bytes. */
    private static final int OTA_UNIT = 200;
    private static final int WINDOW_PACKETS = 8;

    public volatile String softVersion;
    public volatile String hardVersion;
    public volatile String sn;
    public volatile String model = "BTFPERRIERA-EYEWEAR";
    public volatile int leftBattery;
    public volatile int rightBattery;
    public volatile int caseBattery;
    /** Double-tap actions: 0 voice assistant, 1 play/pause, 255 none. */
    public volatile int leftTap = 1;
    public volatile int rightTap = 1;
    public volatile boolean greeting = true;
    public volatile boolean wearDetection = true;
    public volatile String language = "en_GB";
    public volatile String languages = "zh_CN,en_GB";
    /** Seconds since 1970 of the last time the app set, -1 before. */
    public volatile long timeSeconds = -1;
    public volatile int otaImageLength;
    public final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    public volatile int otaError;
    public volatile byte[] log = ("boot ok\nwear on\nbattery 80%\n").getBytes(StandardCharsets.UTF_8);
    /** When above 0, what the glasses write goes out in pieces of this many bytes. */
    public volatile int chunkSize;
    /** When set, the next frame the glasses write carries a wrong CRC. */
    public volatile boolean corruptNext;
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private Thread thread;
    private PipedOutputStream toApp;
    private byte[] pending = new byte[0];
    private ByteArrayOutputStream fragments;
    private int windowOffset;
    private int windowLength;
    private int windowPackets;
    private byte[] image;

    public GlassesStub(String softVersion, String hardVersion, String sn, int left, int right, int box) {
        this.softVersion = softVersion;
        this.hardVersion = hardVersion;
        this.sn = sn;
        leftBattery = left;
        rightBattery = right;
        caseBattery = box;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(new HashSet<>(Arrays.asList(device)));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        listen();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The glasses restart: the link drops (the app's read fails once this side's writer is gone)
     * and a new socket waits for the app to connect again.
     */
    public void restart() throws InterruptedException {
        stop();
        ShadowBluetoothDevice.reset();
        running = true;
        listen();
    }

    @Override
    public void close() {
        stop();
    }

    /** Sends app messages as link frames, all in one write (or chunkSize pieces). */
    public void push(byte[]... appData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] data : appData) {
            out.write(frame(data));
        }
        write(out.toByteArray());
    }

    public int count(int serviceId, int commandId) {
        int n = 0;
        for (byte[] data : received) {
            if (data[0] == (byte) serviceId && data[1] == (byte) commandId) {
                n++;
            }
        }
        return n;
    }

    private void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The app's side of the shared shadow socket writes into fromApp; this side writes to the
     * socket's input feeder from its own thread.
     */
    private void listen() {
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        toApp = shadowSocket.getInputStreamFeeder();
        fromApp.clear();
        pending = new byte[0];
        shadowSocket.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                fromApp.add(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                fromApp.add(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void close() {
            }
        });
        thread = new Thread(() -> run(socket), "GlassesStub");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(BluetoothSocket socket) {
        try {
            while (running && !socket.isConnected()) {
                Thread.sleep(5);
            }
            write(ByteUtil.concat(new byte[]{0x7F, 0x01, 0x00, 0x04}, ByteUtil.intToBytes(PASS_CODE)));
            while (running) {
                byte[] chunk = fromApp.poll(50, TimeUnit.MILLISECONDS);
                if (chunk != null) {
                    pending = ByteUtil.concat(pending, chunk);
                    readMessages();
                }
            }
        } catch (InterruptedException | IOException e) {
            // the link is gone or the test is over
        }
    }

    private void readMessages() throws IOException {
        while (pending.length >= 4) {
            int first = pending[0] & 0xff;
            int size;
            if (first == 0x5A) {
                size = ByteUtil.bytesToInt(pending[1], pending[2]) + 5;
            } else if (first == 0x7F) {
                size = ByteUtil.bytesToInt(pending[2], pending[3]) + 4;
            } else if (first == 0x8A) {
                size = 10;
            } else {
                pending = Arrays.copyOfRange(pending, 1, pending.length);
                continue;
            }
            if (pending.length < size) {
                return;
            }
            byte[] message = Arrays.copyOfRange(pending, 0, size);
            pending = Arrays.copyOfRange(pending, size, pending.length);
            if (first == 0x5A) {
                onFrame(message);
            } else if (first == 0x7F) {
                received.add(message);
                boolean passed = message[1] == 0x02 && ByteUtil.bytesToInt(Arrays.copyOfRange(message, 4, 8)) == PASS_CODE;
                write(new byte[]{0x7F, 0x03, 0x00, 0x01, (byte) (passed ? 0 : 1)});
            } else {
                received.add(message);
                answerLog(ByteUtil.bytesToInt(Arrays.copyOfRange(message, 2, 6)),
                        ByteUtil.bytesToInt(Arrays.copyOfRange(message, 6, 10)));
            }
        }
    }

    private void onFrame(byte[] frame) throws IOException {
        int length = frame.length;
        if (crc(frame, length - 2) != ByteUtil.bytesToInt(frame[length - 2], frame[length - 1])) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 4, length - 2);
        int ctrl = frame[3];
        if (ctrl != 0) {
            if (ctrl == 1) {
                fragments = new ByteArrayOutputStream();
            } else if (fragments == null) {
                return;
            }
            fragments.write(data);
            if (ctrl != 3) {
                return;
            }
            data = fragments.toByteArray();
        }
        received.add(data);
        answer(data);
    }

    private void answer(byte[] data) throws IOException {
        int service = data[0] & 0xff;
        int command = data[1] & 0xff;
        byte[] value = data.length > 4 ? Arrays.copyOfRange(data, 4, 4 + (data[3] & 0xff)) : new byte[0];
        switch ((service << 8) | command) {
            case 0x0107:
                reply(data, tlv(1, text(hardVersion)), tlv(2, (byte) 0), tlv(3), tlv(4), tlv(5, text(softVersion)),
                        tlv(6, text("VENDOR")), tlv(7, text(model)), tlv(8, text("01")), tlv(9, text(sn)),
                        tlv(10, text("1")), tlv(11), tlv(12));
                break;
            case 0x0108:
                reply(data, tlv(2, (byte) leftBattery, (byte) rightBattery, (byte) caseBattery));
                break;
            case 0x0120:
                reply(data, tlv(1, (byte) leftTap), tlv(2, (byte) rightTap));
                break;
            case 0x011F:
                if (data[2] == 1) {
                    leftTap = value[0] & 0xff;
                } else {
                    rightTap = value[0] & 0xff;
                }
                reply(data, ok());
                break;
            case 0x0105:
                timeSeconds = ByteUtil.bytesToInt(value) & 0xffffffffL;
                break;
            case 0x2B0F:
                reply(data, tlv(1, (byte) (greeting ? 1 : 0)));
                break;
            case 0x2B0E:
                greeting = value[0] != 0;
                reply(data, ok());
                break;
            case 0x2B11:
                reply(data, tlv(1, (byte) (wearDetection ? 1 : 0)));
                break;
            case 0x2B10:
                wearDetection = value[0] != 0;
                reply(data, ok());
                break;
            case 0x0C02:
                reply(data, tlv(1, text(language)), tlv(2, (byte) 0), tlv(3, text(languages)));
                break;
            case 0x0C01:
                language = new String(value, StandardCharsets.UTF_8);
                reply(data, ok());
                break;
            case 0x0901:
                reply(data, ok(), tlv(2, (byte) 1));
                break;
            case 0x0902:
                // app wait 10 s, restart 60 s, packet size, interval 0, mode 0
                reply(data, tlv(1, (byte) 0, (byte) 10), tlv(2, (byte) 0, (byte) 60),
                        tlv(3, (byte) (OTA_UNIT >> 8), (byte) OTA_UNIT), tlv(4, (byte) 0, (byte) 0), tlv(5, (byte) 0));
                break;
            case 0x0909:
                otaImage.reset();
                image = new byte[otaImageLength];
                requestWindow(0);
                break;
            case 0x0904:
                onOtaPacket(data);
                break;
            case 0x0908:
                image = null;
                reply(data, ok());
                break;
            default:
                break;
        }
    }

    private void requestWindow(int offset) throws IOException {
        windowOffset = offset;
        windowLength = Math.min(image.length - offset, WINDOW_PACKETS * (OTA_UNIT - 9));
        windowPackets = 0;
        // one bitmap byte, all packets wanted
        push(ByteUtil.concat(new byte[]{0x09, 0x03}, ByteUtil.concat(ByteUtil.concat(
                tlv(1, ByteUtil.intToBytes(offset)), tlv(2, ByteUtil.intToBytes(windowLength))), tlv(3, (byte) 0))));
    }

    private void onOtaPacket(byte[] data) throws IOException {
        if (image == null) {
            return;
        }
        int index = data[2] & 0xff;
        System.arraycopy(data, 3, image, windowOffset + index * (OTA_UNIT - 9), data.length - 3);
        windowPackets++;
        if (windowPackets < (windowLength + OTA_UNIT - 10) / (OTA_UNIT - 9)) {
            return;
        }
        int done = windowOffset + windowLength;
        push(ByteUtil.concat(new byte[]{0x09, 0x05}, ByteUtil.concat(tlv(1, ByteUtil.intToBytes(image.length)),
                tlv(2, ByteUtil.intToBytes(done)))));
        if (otaError != 0) {
            push(ByteUtil.concat(new byte[]{0x09, 0x07}, tlv(0x7F, ByteUtil.intToBytes(otaError))));
            image = null;
        } else if (done < image.length) {
            requestWindow(done);
        } else {
            otaImage.write(image);
            image = null;
            push(new byte[]{0x09, 0x06, 0x01, 0x01, 0x01});
        }
    }

    private void answerLog(int offset, int count) throws IOException {
        byte[] chunk = new byte[Math.max(0, Math.min(count, LOG_SIZE - offset))];
        byte[] text = log;
        if (offset < text.length) {
            System.arraycopy(text, offset, chunk, 0, Math.min(chunk.length, text.length - offset));
        }
        write(ByteUtil.concat(new byte[]{(byte) 0x8A, (byte) 0xF2, (byte) (chunk.length >> 8), (byte) chunk.length},
                chunk));
    }

    private void reply(byte[] request, byte[]... tlvs) throws IOException {
        byte[] data = new byte[]{request[0], request[1]};
        for (byte[] tlv : tlvs) {
            data = ByteUtil.concat(data, tlv);
        }
        push(data);
    }

    /** A whole-message link frame: 5A, length of control byte and data, control 0, data, CRC. */
    private byte[] frame(byte[] appData) {
        byte[] frame = new byte[appData.length + 6];
        frame[0] = 0x5A;
        frame[1] = (byte) ((appData.length + 1) >> 8);
        frame[2] = (byte) (appData.length + 1);
        System.arraycopy(appData, 0, frame, 4, appData.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        if (corruptNext) {
            corruptNext = false;
            frame[frame.length - 1] ^= 0x01;
        }
        return frame;
    }

    /** CRC-16/XMODEM (polynomial 1021, start 0), worked byte by byte as the glasses do. */
    private static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            int x = ((crc >> 8) ^ data[i]) & 0xff;
            x ^= x >> 4;
            crc = ((crc << 8) ^ (x << 12) ^ (x << 5) ^ x) & 0xffff;
        }
        return crc;
    }

    private synchronized void write(byte[] bytes) throws IOException {
        int piece = chunkSize > 0 ? chunkSize : bytes.length;
        for (int start = 0; start < bytes.length; start += piece) {
            toApp.write(bytes, start, Math.min(piece, bytes.length - start));
            toApp.flush();
            if (chunkSize > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private static byte[] ok() {
        return tlv(0x7F, ByteUtil.intToBytes(OK));
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] tlv(int type, byte... value) {
        return ByteUtil.concat(new byte[]{(byte) type, (byte) value.length}, value);
    }
}
