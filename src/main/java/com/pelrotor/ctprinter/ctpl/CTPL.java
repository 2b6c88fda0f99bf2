/*
 * Static facade over the Connector singleton, plus one shared command buffer. Callers append
 * printer commands to outputStream on the getInstance singleton. flushOutput then sends the
 * accumulated bytes over the connected port as USB bulk transfers, an SPP socket write, or queued
 * BLE packets, and empties the buffer. init has to run first, in the main process, to give the
 * connector its context, response callback, broadcast receiver and main-thread handler. connect,
 * isConnected and disconnect act on the connector's current device.
 */
package com.pelrotor.ctprinter.ctpl;

import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fendevio.agri_cloud.App;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class CTPL {

    public enum Port {
        UNKNOW, SPP, BLE, WIFI, USB, COM
    }

    /**
     * Shared command buffer filled by queryPrintMode, setPrintMode and direct writers, and emptied
     * by flushOutput. volatile only makes the reference visible across threads.
     */
    public volatile ByteArrayOutputStream outputStream;

    public static CTPL getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM runs this static block once, on the first getInstance call, so the
     * singleton and its buffer are created lazily without explicit locking.
     */
    public abstract static class Holder {
        public static final CTPL INSTANCE;

        static {
            INSTANCE = new CTPL();
            INSTANCE.outputStream = new ByteArrayOutputStream();
        }
    }

    // 初始化app
    public static void init(App application, RespCallback callback) {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        int pid = android.os.Process.myPid();
        String processName = null;
        BufferedReader reader = null;
        // Only the app's main process registers the connector
        try {
            // /proc/<pid>/cmdline holds the process name followed by NUL bytes. trim strips
            // characters up to U+0020, NUL included. For example, the main process yields
            // com.fendevio.agri_cloud and matches the package name below, while a process with a
            // ":suffix" name does not.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            processName = !TextUtils.isEmpty(line) ? line.trim() : line;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Other processes skip every assignment below, leaving the connector as it was.
        if (processName.equals(application.getPackageName())) {
            connector.context = application.getApplicationContext();
            connector.callback = callback;
            // The receiver and the handler are each created only once. A repeat init replaces only
            // the context and the callback, so the filter keeps the actions chosen at the first
            // call.
            if (connector.receiver == null) {
                connector.receiver = new DeviceStateReceiver(connector.context.getPackageName() + ".usb_permission_resp");
                IntentFilter filter = new IntentFilter();
                filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                // The pairing-request action is added only when a callback was passed to the first
                // init.
                if (connector.callback != null) {
                    filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                }
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                filter.addAction(connector.receiver.usbPermissionAction);
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.STATE_CHANGE");
                connector.context.registerReceiver(connector.receiver, filter);
            }
            if (connector.handler == null) {
                // Bound to the main looper, so messages posted to this handler run on the main
                // thread.
                connector.handler = new Connector.ResponseHandler(Looper.getMainLooper());
            }
        }
    }

    public static boolean isConnected() {
        return Connector.InstanceHolder.INSTANCE.isConnected();
    }


    public static void connect(Device device) {
        Connector.InstanceHolder.INSTANCE.connect(device);
    }

    public static void disconnect() {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        // Does nothing unless a device is connected and has a port. After the teardown for that
        // port, the connector's executor is shut down for every port.
        if (connector.isConnected() && connector.device.port != null) {
            switch (connector.device.port) {
                case BLE:
                    if (connector.device.gatt != null) {
                        try {
                            connector.device.gatt.disconnect();
                        } catch (Exception ignore) {
                        }
                    }
                    break;
                case SPP:
                    if (connector.device.socket != null) {
                        try {
                            connector.device.socket.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case USB:
                    if (connector.device.usbConnection != null) {
                        connector.device.usbConnection.close();
                        connector.device.usbConnection = null;
                        connector.device.usbInEndpoint = null;
                        connector.device.usbOutEndpoint = null;
                        connector.device.usbVendorId = -1;
                        connector.device.usbProductId = -1;
                        connector.usbInterface = null;
                        connector.device = null;
                        connector.usbDevice = null;
                        connector.usbPermissionIntent = null;
                        // The USB branch reports the disconnect itself, with port
                        // Port.USB.ordinal(), which is 4, after clearing the connector's device
                        // state.
                        RespCallback callback = connector.callback;
                        if (callback != null) {
                            callback.onConnectResponse(Port.USB.ordinal(), RespCallback.DISCONNECTED);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (connector.executor != null) {
                connector.executor.shutdownNow();
            }
        }
    }

    public final void flushOutput() {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        // These early returns come before the reset at the end, so with no device connected the
        // buffered commands stay queued for a later flush or an explicit reset.
        if (!connector.isConnected()) {
            return;
        }
        if (outputStream == null) {
            return;
        }

        try {
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (outputStream.size() <= 0) {
            return;
        }

        byte[] out = outputStream.toByteArray();
        Log.d("CTPL", new String(out, StandardCharsets.UTF_8));
        Device device = connector.device;
        // No branch writes for COM or WIFI ports or for a null device, yet the reset below still
        // empties the buffer in those cases.
        if (device != null && out != null && out.length != 0 && device.port != CTPL.Port.COM && device.port != CTPL.Port.WIFI) {
            int remainder;
            switch (device.port) {
                case USB:
                    try {
                        // Sent in 0x4000-byte (16384) bulk transfers with timeout 0, meaning no
                        // timeout. For example, 40000 bytes gives count 2: two full chunks of
                        // 32768 bytes in total, then a last transfer of 7232. An exact multiple
                        // such as 32768 ends with a zero-length transfer.
                        if (out.length <= 0x4000) {
                            device.usbConnection.bulkTransfer(device.usbOutEndpoint, out, out.length, 0);
                        } else {
                            int count = out.length / 0x4000;
                            if (count >= 1) {
                                byte[] buffer = new byte[0x4000];
                                for (int index = 0; index <= count - 1; ++index) {
                                    System.arraycopy(out, index * 0x4000, buffer, 0, 0x4000);
                                    device.usbConnection.bulkTransfer(device.usbOutEndpoint, buffer, 0x4000, 0);
                                }
                                remainder = out.length - 0x4000 * count;
                                byte[] last = new byte[remainder];
                                System.arraycopy(out, 0x4000 * count, last, 0, out.length - 0x4000 * count);
                                device.usbConnection.bulkTransfer(device.usbOutEndpoint, last, remainder, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SPP:
                    try {
                        // The whole buffer goes to the socket in one write, followed by a flush;
                        // an IOException is only logged.
                        device.socket.getOutputStream().write(out);
                        device.socket.getOutputStream().flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case BLE:
                    // Splits the buffer into packetSize slices. For example, 50 bytes with
                    // packetSize 20 gives [0,20), [20,40) and [40,50); at index 3, start 60 passes
                    // the last byte and the loop ends. A packetSize of 0 gives start equal to end
                    // at once, so no packets are made.
                    remainder = out.length % device.packetSize;
                    List<byte[]> packets = new LinkedList<>();
                    int index = 0;
                    while (true) {
                        int start = index * device.packetSize;
                        int end = Math.min(out.length, start + device.packetSize);
                        if (start > out.length - 1 || start >= end) {
                            break;
                        }
                        packets.add(Arrays.copyOfRange(out, start, end));
                        ++index;
                    }
                    if (!packets.isEmpty()) {
                        device.packetQueue.addAll(packets);
                    }
                    // Writing starts only when no write is in flight; otherwise the new packets
                    // wait in packetQueue behind the current one.
                    if (!device.writing && !device.packetQueue.isEmpty()) {
                        connector.bleWriter.writeNext(device.gatt);
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleared after sending so that the next flush starts empty.
        outputStream.reset();
    }

    public final void queryPrintMode() {
        try {
            // Only appends the command built from COMMANDS[10] to the buffer; nothing reaches the
            // printer until flushOutput.
            outputStream.write(CommandBuilder.build(Protocol.COMMANDS[10], null, true));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setPrintMode(PrintMode printMode) {
        try {
            // The mode's getValue() is cast to a single byte and passed as the payload of
            // SET_COMMANDS[0]; like the query, it waits in the buffer until flushOutput.
            outputStream.write(CommandBuilder.build(Protocol.SET_COMMANDS[0], new byte[]{(byte) printMode.getValue()}, false));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
