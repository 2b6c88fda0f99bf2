/*
 * Tests the CTPL SDK on Robolectric shadows: framing and checksums, joining split replies into
 * named fields, BLE packet splitting, and the SPP and USB paths from connect through print, status
 * query and disconnect, plus two connect failures. The callback adds each report to responses as
 * "port - status" and each reply as its map's text. await idles the main looper until the expected
 * list has arrived. Each test first clears the shared connector, then runs CTPL.init with that
 * callback.
 */
package com.pelrotor.ctprinter.ctpl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.fendevio.agri_cloud.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import standin.AppProcess;
import standin.BlePrinter;

@RunWith(RobolectricTestRunner.class)
public class CTPLTest {
    final List<String> responses = new ArrayList<>();
    final RespCallback callback = new RespCallback() {
        @Override
        public void onConnectResponse(int port, int status) {
            responses.add(port + " - " + status);
        }

        @Override
        public void onDataResponse(LinkedHashMap<String, String> data) {
            responses.add(data.toString());
        }
    };

    /** Clears the SDK's singleton, which outlives each test's application. */
    public static void clearConnector() {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        // Nulls the receiver, callback and device, so a connect or broadcast from an earlier test
        // cannot reach this one.
        connector.receiver = null;
        connector.callback = null;
        connector.device = null;
    }

    @Before
    public void init() throws Exception {
        clearConnector();
        AppProcess.named("com.fendevio.agri_cloud");
        CTPL.init((App) RuntimeEnvironment.getApplication(), callback);
    }

    @Test
    public void framesCommandPayloadAndChecksum() {
        // Checksums are the low byte of the sum after HEAD: 5 + 52 + 1 = 58 for the empty query, 5
        // + 52 + 0 + 1 + 0 + 1 = 59 for the one-byte set.
        assertArrayEquals(new byte[]{(byte) 0xA5, 5, 52, 1, 0, 0, 58}, CommandBuilder.build(Protocol.COMMANDS[10], null, true));
        assertArrayEquals(new byte[]{(byte) 0xA5, 5, 52, 0, 1, 0, 1, 59}, CommandBuilder.build(Protocol.SET_COMMANDS[0], new byte[]{1}, false));
    }

    @Test
    public void gathersSplitRepliesIntoEachBlocksFields() {
        // A 16-byte NUL-padded model name, then numbers; 0x2C, 0x01 read little-endian gives
        // DevicePrintMaxHeightMM 300.
        byte[] deviceInfo = ByteBuffer.allocate(Protocol.DEVICE_INFO_LENGTH).put(Arrays.copyOf("CT221B".getBytes(), 16))
                .put(new byte[]{(byte) 203, 1, 0, 1, 0, 72, 0x2C, 0x01, 2}).array();
        // Its first four bytes 4, 3, 2, 1 give FunctionStatus 0x01020304 = 16909060, and its last
        // four 0, 0, 1, 0 give MemoryBufferIdle 65536.
        byte[] setting = {4, 3, 2, 1, 1, 2, 0, 8, 4, 0, 0, 0, 0, 3, 30, 0, 0, 1, 0};
        byte[] badChecksum = CommandBuilder.build(Protocol.COMMANDS[2], new byte[Protocol.STATUS_LENGTH], false);
        // Raising the checksum by one makes nextFrame drop this frame and resync on the bytes
        // after its HEAD.
        badChecksum[badChecksum.length - 1]++;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Two bytes before the first HEAD, which nextFrame must skip.
        stream.writeBytes(new byte[]{0, 0x41});
        stream.writeBytes(CommandBuilder.build(Protocol.COMMANDS[0], deviceInfo, false));
        stream.writeBytes(badChecksum);
        // An empty payload matches no block, so this frame gives no response.
        stream.writeBytes(CommandBuilder.build(Protocol.SET_COMMANDS[0], null, false));
        stream.writeBytes(CommandBuilder.build(Protocol.COMMANDS[3], setting, false));
        byte[] all = stream.toByteArray();
        Connector.ResponseHandler handler = Connector.InstanceHolder.INSTANCE.handler;
        // Fed in 20-byte chunks, so frames arrive split and pending must join them.
        for (int start = 0; start < all.length; start += 20) {
            handler.handleMessage(handler.obtainMessage(Connector.ResponseHandler.DATA, Arrays.copyOfRange(all, start, Math.min(all.length, start + 20))));
        }
        assertEquals(Arrays.asList(
                "{Model=CT221B, Dpi=203, SupportCompress=1, TwoColor=0, DeviceCutter=1, SupportCarbonDetection=0, "
                        + "DevicePrintMaxWidthMM=72, DevicePrintMaxHeightMM=300, PrintAlignment=2}",
                "{FunctionStatus=16909060, PaperType=1, GapHeightMM=2, FeedOffsetMM=0, Density=8, Speed=4, Direction=0, "
                        + "PrintOffsetYMM=0, PrintOffsetXMM=0, CalibrationMM=3, AutoShutdown=30, MemoryBufferIdle=65536}"), responses);
    }

    /**
     * Fills the fields each port needs, with ids that match attachUsbPrinter, then connects.
     */
    Device device(CTPL.Port port) {
        Device device = new Device();
        device.port = port;
        device.address = BlePrinter.ADDRESS;
        device.serviceUuid = BlePrinter.SERVICE.toString();
        device.usbVendorId = 0x1FC9;
        device.usbProductId = 0x2016;
        CTPL.connect(device);
        return device;
    }

    /** Lets the main looper run until the callback has had the responses given. */
    void await(String... expected) throws InterruptedException {
        // Up to 400 rounds of 5 ms, about 2 seconds, idling the main looper each round so posted
        // reports reach the callback.
        for (int i = 0; i < 400 && responses.size() < expected.length; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(expected), responses);
    }

    @Test
    public void flushSplitsIntoPacketsOfPacketSize() throws Exception {
        BlePrinter printer = new BlePrinter();
        Device device = device(CTPL.Port.BLE);
        await("2 - " + RespCallback.CONNECTED);
        // The granted MTU less the 3-byte ATT header.
        assertEquals(BlePrinter.MAX_MTU - 3, device.packetSize);
        // Forced to 20 so that 50 bytes split into 20, 20 and 10.
        device.packetSize = 20;
        CTPL.getInstance().outputStream.writeBytes(new byte[50]);
        CTPL.getInstance().flushOutput();
        assertEquals(List.of(20, 20, 10), printer.packets.stream().map(packet -> packet.length).toList());
        // The last confirmation found the queue empty and cleared writing.
        assertEquals(false, device.writing);
    }

    static final byte[] JOB = "SIZE 40 mm,30 mm\r\nCLS\r\nPRINT 1,1\r\n".getBytes();
    static final byte[] QUERY = CommandBuilder.build(Protocol.COMMANDS[10], null, true);
    /**
     * An all-zero status payload decodes to zeros and empty text, as STATUS shows.
     */
    static final byte[] REPLY = CommandBuilder.build(Protocol.COMMANDS[10], new byte[Protocol.STATUS_LENGTH], false);
    static final String STATUS = "{PrintMode=0, SerialNumber=, FirmwareVersion=, HardwareVersion=, Battery=0}";

    @Test
    public void sppConnectsPrintsQueriesAndDisconnects() throws Exception {
        Device device = device(CTPL.Port.SPP);
        // Port ordinal 1 is SPP, with status CONNECTED.
        await("1 - 1");
        ShadowBluetoothSocket printer = shadowOf(device.socket);
        CTPL.getInstance().outputStream.writeBytes(JOB);
        CTPL.getInstance().queryPrintMode();
        CTPL.getInstance().flushOutput();
        // The job and the query frame reach the socket in the order they were written.
        assertArrayEquals(concat(JOB, QUERY), printer.getOutputStreamSink().readNBytes(JOB.length + QUERY.length));
        // The reader thread posts these bytes; await idles the looper until they are decoded.
        printer.getInputStreamFeeder().write(REPLY);
        await("1 - 1", STATUS);
        CTPL.disconnect();
        await("1 - 1", STATUS, "1 - 4");
        assertFalse(CTPL.isConnected());
    }

    @Test
    public void sppConnectFailureIsReported() throws Exception {
        // A socket for the same address and UUID, closed before connecting, is what makes this
        // connect fail; "1 - 2" is SPP with CONNECT_FAILED.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BlePrinter.ADDRESS).createRfcommSocketToServiceRecord(Connector.SPP_UUID).close();
        device(CTPL.Port.SPP);
        await("1 - 2");
    }

    UsbDevice attachUsbPrinter(boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // 0x81 has the IN direction bit set and 0x01 does not; type 2 is bulk, so openUsb finds
        // one IN and one OUT endpoint of 64 bytes.
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1FC9, 0x2016, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides whether connect opens at once or asks for permission first.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, permitted);
        return usbDevice;
    }

    @Test
    public void usbConnectsPrintsInChunksQueriesAndDisconnects() throws Exception {
        attachUsbPrinter(true);
        Device device = device(CTPL.Port.USB);
        await("4 - 1");
        ShadowUsbDeviceConnection printer = shadowOf(device.usbConnection);
        byte[] job = new byte[40000];
        Arrays.fill(job, (byte) 'x');
        // Read on another thread while flushOutput writes on this one; readNBytes waits until job
        // and query have both arrived.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try {
                return printer.getOutgoingDataStream().readNBytes(job.length + QUERY.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        CTPL.getInstance().outputStream.writeBytes(job);
        CTPL.getInstance().queryPrintMode();
        CTPL.getInstance().flushOutput();
        assertArrayEquals(concat(job, QUERY), received.get());
        // Padded to 128 bytes, the reply comes in over at least two reads of at most 64 bytes; the
        // trailing zeros hold no HEAD, so one response follows.
        printer.writeIncomingData(Arrays.copyOf(REPLY, 128));
        await("4 - 1", STATUS);
        CTPL.disconnect();
        await("4 - 1", STATUS, "4 - 4");
        assertFalse(CTPL.isConnected());
    }

    @Test
    public void refusedUsbPermissionIsReported() throws Exception {
        attachUsbPrinter(false);
        device(CTPL.Port.USB);
        // The action must match the receiver's usbPermissionAction; with the grant false it
        // reports CONNECT_FAILED on port 4.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.fendevio.agri_cloud.usb_permission_resp")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        await("4 - 2");
    }

    static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.writeBytes(first);
        both.writeBytes(second);
        return both.toByteArray();
    }
}
