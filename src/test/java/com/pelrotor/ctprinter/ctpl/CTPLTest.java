package com.pelrotor.ctprinter.ctpl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.fendevio.agri_cloud.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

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

    @Before
    public void init() throws Exception {
        ConnectorState.clear();
        AppProcess.named("com.fendevio.agri_cloud");
        CTPL.init((App) RuntimeEnvironment.getApplication(), callback);
    }

    @Test
    public void framesCommandPayloadAndChecksum() {
        assertArrayEquals(new byte[]{(byte) 0xA5, 5, 52, 1, 0, 0, 58}, CommandBuilder.build(Protocol.COMMANDS[10], null, true));
        assertArrayEquals(new byte[]{(byte) 0xA5, 5, 52, 0, 1, 0, 1, 59}, CommandBuilder.build(Protocol.SET_COMMANDS[0], new byte[]{1}, false));
    }

    @Test
    public void gathersSplitRepliesIntoEachBlocksFields() {
        byte[] deviceInfo = ByteBuffer.allocate(Protocol.DEVICE_INFO_LENGTH).put(Arrays.copyOf("CT221B".getBytes(), 16))
                .put(new byte[]{(byte) 203, 1, 0, 1, 0, 72, 0x2C, 0x01, 2}).array();
        byte[] setting = {4, 3, 2, 1, 1, 2, 0, 8, 4, 0, 0, 0, 0, 3, 30, 0, 0, 1, 0};
        byte[] badChecksum = CommandBuilder.build(Protocol.COMMANDS[2], new byte[Protocol.STATUS_LENGTH], false);
        badChecksum[badChecksum.length - 1]++;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(new byte[]{0, 0x41});
        stream.writeBytes(CommandBuilder.build(Protocol.COMMANDS[0], deviceInfo, false));
        stream.writeBytes(badChecksum);
        stream.writeBytes(CommandBuilder.build(Protocol.SET_COMMANDS[0], null, false));
        stream.writeBytes(CommandBuilder.build(Protocol.COMMANDS[3], setting, false));
        byte[] all = stream.toByteArray();
        Connector.ResponseHandler handler = Connector.InstanceHolder.INSTANCE.handler;
        for (int start = 0; start < all.length; start += 20) {
            handler.handleMessage(handler.obtainMessage(Connector.ResponseHandler.DATA, Arrays.copyOfRange(all, start, Math.min(all.length, start + 20))));
        }
        assertEquals(Arrays.asList(
                "{Model=CT221B, Dpi=203, SupportCompress=1, TwoColor=0, DeviceCutter=1, SupportCarbonDetection=0, "
                        + "DevicePrintMaxWidthMM=72, DevicePrintMaxHeightMM=300, PrintAlignment=2}",
                "{FunctionStatus=16909060, PaperType=1, GapHeightMM=2, FeedOffsetMM=0, Density=8, Speed=4, Direction=0, "
                        + "PrintOffsetYMM=0, PrintOffsetXMM=0, CalibrationMM=3, AutoShutdown=30, MemoryBufferIdle=65536}"), responses);
    }

    @Test
    public void flushSplitsIntoPacketsOfPacketSize() {
        BlePrinter printer = new BlePrinter();
        Device device = new Device();
        device.port = CTPL.Port.BLE;
        device.address = BlePrinter.ADDRESS;
        device.serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
        CTPL.connect(device);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("2 - " + RespCallback.CONNECTED), responses);
        assertEquals(BlePrinter.MAX_MTU - 3, device.packetSize);
        device.packetSize = 20;
        CTPL.getInstance().outputStream.writeBytes(new byte[50]);
        CTPL.getInstance().flushOutput();
        assertEquals(List.of(20, 20, 10), printer.packets.stream().map(packet -> packet.length).toList());
        assertEquals(false, device.writing);
    }
}
