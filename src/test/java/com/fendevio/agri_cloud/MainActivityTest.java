/*
 * Runs MainActivity under Robolectric and checks, through DartSide, each method the Dart side
 * calls and each event it gets back: scanning, connecting, printing, the status query, print mode,
 * disconnecting, and the system broadcasts that pair with or drop the printer. BlePrinter answers
 * as the printer, keeping the packets and print mode it receives. Each test starts from a cleared
 * SDK connector and a fresh activity.
 */
package com.fendevio.agri_cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelrotor.ctprinter.ctpl.CTPLTest;
import com.pelrotor.ctprinter.ctpl.DeviceStateReceiver;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.AppProcess;
import standin.BlePrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The form each scan event takes: device name, " - ", then its address.
     */
    static final String PRINTER = BlePrinter.NAME + " - " + BlePrinter.ADDRESS;

    BlePrinter printer;
    MainActivity activity;
    DartSide dart;

    @Before
    public void start() throws Exception {
        // Cleared first, because the SDK's connector lives on between tests while the application
        // is new each time.
        CTPLTest.clearConnector();
        AppProcess.named("com.fendevio.agri_cloud");
        printer = new BlePrinter();
        activity = Robolectric.setupActivity(MainActivity.class);
        dart = new DartSide(activity);
    }

    void connect() {
        assertNull(dart.call("setConnectListener"));
        // Both calls answer null; the connect events are then cleared so each test sees only its
        // own.
        assertNull(dart.call("connect2Device", "deviceMac=" + BlePrinter.ADDRESS));
        dart.events.clear();
    }

    @Test
    public void startsAsTheAppWithUmengPreInitAndBothChannels() {
        assertEquals("com.fendevio.agri_cloud", activity.getPackageName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(RuntimeEnvironment.getApplication(), App.instance);
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.sAppkey);
        // DartSide listens on construction, so the sink is already set.
        assertTrue(activity.eventSink != null && dart.call("getPlatformVersion") != null);
    }

    @Test
    public void answersThePlatformVersion() {
        assertEquals("Android 15", dart.call("getPlatformVersion"));
    }

    @Test
    public void cancellingTheStreamDropsLaterEvents() {
        // With the stream cancelled the activity drops its sink, and an advertisement gives no
        // event.
        dart.messenger.cancel(DartSide.EVENTS);
        dart.call("startScanDevice");
        printer.advertise();
        assertNull(activity.eventSink);
        assertEquals(List.of(), dart.events);
    }

    @Test
    public void scanSendsNamedLeDevicesUntilStopped() {
        assertNull(dart.call("startScanDevice"));
        printer.advertise();
        assertEquals(List.of(PRINTER), dart.events);
        assertNull(dart.call("stopScan"));
        // After stopScan the same advertisement adds nothing, so events still holds one entry.
        printer.advertise();
        assertEquals(List.of(PRINTER), dart.events);
    }

    @Test
    public void connectListenerRegistersTheReceiverAndCallback() {
        dart.call("setConnectListener");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof DeviceStateReceiver));
        dart.call("connect2Device", "deviceMac=" + BlePrinter.ADDRESS);
        // Port ordinal 2 is BLE and status 1 is CONNECTED, after the event's kind.
        assertEquals(List.of("ConnectResponse¥2 - 1"), dart.events);
    }

    @Test
    public void connectsToThePrinter() {
        assertEquals(false, dart.call("isConnected"));
        connect();
        assertEquals(true, dart.call("isConnected"));
    }

    @Test
    public void printsTheDecodedJobThenPrintInPackets() {
        connect();
        String job = "SIZE 60 mm,40 mm\r\nCLS\r\n" + "TEXT 10,10,\"3\",0,1,1,\"Field 7, row 12\"\r\n".repeat(4);
        // The job crosses the channel Base64-encoded; the printer must receive it decoded with
        // "PRINT 1,1\r\n" appended, over more than one packet.
        assertNull(dart.call("transPrintInstructions", "instructions=" + java.util.Base64.getEncoder().encodeToString(job.getBytes())));
        assertArrayEquals((job + "PRINT 1,1\r\n").getBytes(), printer.received());
        assertTrue(printer.packets.size() > 1);
    }

    @Test
    public void malformedJobSendsNothing() {
        connect();
        // Text outside the Base64 alphabet must be refused before anything is written.
        dart.call("transPrintInstructions", "instructions=not base64!");
        assertEquals(0, printer.packets.size());
    }

    @Test
    public void queryPrintModeSendsTheStatusBlock() {
        connect();
        assertNull(dart.call("queryPrintMode"));
        // Each field of the reply arrives as its own event, in the block's order.
        assertEquals(Arrays.asList("DataResponse¥PrintMode=0", "DataResponse¥SerialNumber=CT2024000173",
                "DataResponse¥FirmwareVersion=V2.1.7", "DataResponse¥HardwareVersion=HW1.2", "DataResponse¥Battery=86"), dart.events);
    }

    @Test
    public void setPrintModeSetsLabelDivide() {
        connect();
        assertNull(dart.call("setPrintMode"));
        // The printer keeps the mode byte that the set command carried.
        assertEquals(PrintMode.Label_Divide.getValue(), printer.printMode);
    }

    @Test
    public void disconnectClosesTheLink() {
        connect();
        // The method answers "disconnect" and the stream carries one DISCONNECTED (4) event for
        // port 2.
        assertEquals("disconnect", dart.call("disconnectDevice"));
        assertEquals(List.of("ConnectResponse¥2 - 4"), dart.events);
        assertEquals(false, dart.call("isConnected"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", dart.call("printLabel"));
    }

    @Test
    public void pairingGetsThePinAndAnAclDisconnectLosesTheLinkOnce() {
        connect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BlePrinter.ADDRESS);
        // Ordered, since the receiver calls abortBroadcast, which only ordered broadcasts allow.
        activity.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(getMainLooper()).idle();
        // The first pairing request gets the first password in the receiver's list.
        assertArrayEquals("0000".getBytes(), shadowOf(device).getPin());
        // Two ACL disconnects still give one DISCONNECTED event, since linkLost reports a Device
        // only while it is connected.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(false, dart.call("isConnected"));
        assertEquals(List.of("ConnectResponse¥2 - 4"), dart.events);
    }

    @Test
    public void adapterOffLosesTheLink() {
        connect();
        // Bluetooth turning off takes the same linkLost path as an ACL disconnect, with no device
        // named.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals(false, dart.call("isConnected"));
        assertEquals(List.of("ConnectResponse¥2 - 4"), dart.events);
    }
}
