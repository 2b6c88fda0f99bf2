/*
 * Keeps one shared Connector that opens a printer link over BLE, SPP or USB, writes BLE packets
 * one at a time, and turns each incoming chunk into a DATA message for ResponseHandler. Each path
 * ends in connected, which marks the Device and reports CONNECTED. A lost link goes through
 * linkLost, which reports DISCONNECTED at most once per Device. Reader threads, GATT callbacks and
 * the broadcast receiver all post to handler rather than calling the callback, so the callback
 * runs on the handler's looper and reply bytes are joined in arrival order. connect must set
 * device before any of these paths read it.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one link to a printer: opens it, writes to it and hands the printer's replies to the
 * callback.
 */
final class Connector {
    /**
     * The nested class makes the JVM create the instance once, on first use of INSTANCE, without
     * locking.
     */
    static final class InstanceHolder {
        static final Connector INSTANCE = new Connector();
    }

    /** The notify characteristic's client configuration descriptor. */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The MTU asked for; the printer may grant less. */
    static final int MTU = 512;
    /** The serial port profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    Context context;
    /**
     * Volatile because handleMessage reads it on the looper while tests or setup may replace it;
     * null makes handleMessage drop reports and replies.
     */
    volatile RespCallback callback;
    DeviceStateReceiver receiver;
    /**
     * Must exist before connect, since every path posts its reports and data through it.
     */
    ResponseHandler handler;
    /**
     * Volatile because reader threads, GATT callbacks and the receiver read it; linkLost compares
     * against it to ignore a Device that is no longer current.
     */
    volatile Device device;
    final BleWriter bleWriter = new BleWriter();
    /**
     * A new single-thread executor for each SPP or USB link; its one thread runs the blocking read
     * loop.
     */
    ExecutorService executor;
    UsbDevice usbDevice;
    UsbInterface usbInterface;
    PendingIntent usbPermissionIntent;

    /**
     * Reads device once, so it cannot change between the null check and the flag read.
     */
    boolean isConnected() {
        Device current = device;
        return current != null && current.connected;
    }

    void connect(Device device) {
        // Stored first, because BleWriter, openUsb and linkLost read this field rather than the
        // argument.
        this.device = device;
        switch (device.port) {
            case BLE:
                BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
                // autoConnect false asks for a direct connection; the outcome arrives in
                // BleWriter.onConnectionStateChange.
                device.gatt = printer.connectGatt(context, false, bleWriter, BluetoothDevice.TRANSPORT_LE);
                break;
            case SPP:
                executor = Executors.newSingleThreadExecutor();
                // Socket connect and read both block, so they run on the executor's thread, not
                // the caller's.
                executor.execute(() -> {
                    try {
                        device.socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address).createRfcommSocketToServiceRecord(SPP_UUID);
                        device.socket.connect();
                    } catch (IOException e) {
                        // A failed connect never reaches connected or linkLost, so no DISCONNECTED
                        // follows it.
                        report(CTPL.Port.SPP, RespCallback.CONNECT_FAILED);
                        return;
                    }
                    connected(device);
                    try {
                        InputStream in = device.socket.getInputStream();
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop.
                        for (int count; (count = in.read(buffer)) >= 0; ) {
                            // Copies just the count bytes read, since the next read reuses buffer.
                            handler.obtainMessage(ResponseHandler.DATA, Arrays.copyOf(buffer, count)).sendToTarget();
                        }
                    } catch (IOException ignored) {
                        // The socket is closed.
                    }
                    linkLost(device);
                });
                break;
            case USB:
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                usbDevice = null;
                // Matches on vendor and product id; if several attached devices match, the last
                // one listed wins.
                for (UsbDevice attached : manager.getDeviceList().values()) {
                    if (attached.getVendorId() == device.usbVendorId && attached.getProductId() == device.usbProductId) {
                        usbDevice = attached;
                    }
                }
                if (usbDevice == null) {
                    report(CTPL.Port.USB, RespCallback.CONNECT_FAILED);
                } else if (manager.hasPermission(usbDevice)) {
                    openUsb();
                } else {
                    // DeviceStateReceiver hands the reply to openUsb, or reports the refusal.
                    usbPermissionIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent(receiver.usbPermissionAction).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                    // The intent is limited to this package and mutable, so the system can add the
                    // grant result that the receiver reads.
                    manager.requestPermission(usbDevice, usbPermissionIntent);
                }
                break;
            default:
                // Any port not handled above fails at once.
                report(device.port, RespCallback.CONNECT_FAILED);
        }
    }

    /** Opens the permitted USB printer, claims its interface and reads its bulk IN endpoint. */
    void openUsb() {
        // A local copy, so the reader thread keeps working on the Device this call opened even if
        // the field is later replaced.
        Device device = this.device;
        UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(usbDevice);
        // Only the first interface is used; force true lets the claim detach a kernel driver that
        // holds it.
        usbInterface = usbDevice.getInterface(0);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            report(CTPL.Port.USB, RespCallback.CONNECT_FAILED);
            return;
        }
        device.usbConnection = connection;
        // Keeps the last bulk IN and the last bulk OUT endpoint; other transfer types are ignored.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    device.usbInEndpoint = endpoint;
                } else {
                    device.usbOutEndpoint = endpoint;
                }
            }
        }
        // CONNECTED is posted before the reader starts, so no reply can reach the handler ahead of
        // it.
        connected(device);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UsbRequest request = new UsbRequest();
            request.initialize(connection, device.usbInEndpoint);
            ByteBuffer buffer = ByteBuffer.allocate(device.usbInEndpoint.getMaxPacketSize());
            // Reads on while a request can be queued and requestWait hands back this same request;
            // when either fails the link counts as lost.
            while (request.queue(buffer, buffer.capacity()) && connection.requestWait() == request) {
                // position marks the end of the bytes the completed request wrote; clear frees the
                // whole buffer for the next request.
                handler.obtainMessage(ResponseHandler.DATA, Arrays.copyOf(buffer.array(), buffer.position())).sendToTarget();
                buffer.clear();
            }
            request.close();
            linkLost(device);
        });
    }

    void connected(Device device) {
        // Set before the report is posted, so isConnected is already true when the callback hears
        // CONNECTED.
        device.connected = true;
        report(device.port, RespCallback.CONNECTED);
    }

    /** The link went down: reports DISCONNECTED once, while device is still the one connected. */
    synchronized boolean linkLost(Device device) {
        // Synchronized so threads losing the same link at once report it once; a replaced or
        // never-connected Device returns false.
        if (device != this.device || !device.connected) {
            return false;
        }
        device.connected = false;
        if (device.gatt != null) {
            device.gatt.close();
        }
        report(device.port, RespCallback.DISCONNECTED);
        return true;
    }

    /** Hands a connect status to the callback on the main looper. */
    void report(CTPL.Port port, int status) {
        // Port ordinal in arg1 and status in arg2, read back in handleMessage.
        handler.obtainMessage(ResponseHandler.CONNECT, port.ordinal(), status).sendToTarget();
    }

    /**
     * Opens the BLE link step by step (services, notifications, MTU), then writes the queued
     * packets one at a time, the next on each write confirmation.
     */
    final class BleWriter extends BluetoothGattCallback {
        void writeNext(BluetoothGatt gatt) {
            byte[] packet = device.packetQueue.poll();
            // writing goes false once the queue is empty, and then no confirmation is pending to
            // send more.
            device.writing = packet != null;
            if (packet != null) {
                device.writeCharacteristic.setValue(packet);
                gatt.writeCharacteristic(device.writeCharacteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is the first step; each later step starts in the callback of the one
            // before, since GATT runs one operation at a time.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !linkLost(device)) {
                // linkLost returned false, so this Device was not a connected current one: the
                // gatt is closed and CONNECT_FAILED reported.
                gatt.close();
                report(CTPL.Port.BLE, RespCallback.CONNECT_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(device.serviceUuid));
            BluetoothGattCharacteristic notify = null;
            if (service != null) {
                // If several characteristics qualify, the last writable one and the last notifying
                // one are kept.
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        device.writeCharacteristic = characteristic;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = characteristic;
                    }
                }
            }
            // A missing characteristic or a refused local subscription disconnects, and the
            // disconnect callback then reports CONNECT_FAILED.
            if (device.writeCharacteristic == null || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                gatt.disconnect();
                return;
            }
            // Notifications also need the printer's configuration descriptor set; the write's
            // completion continues in onDescriptorWrite.
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs whatever the write status, so the link always moves on to the MTU step.
            gatt.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT header takes 3 bytes, so a granted 512 gives packetSize 509; on failure
                // the default 20 stays.
                device.packetSize = mtu - 3;
            }
            connected(device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each write confirmation sends the next packet, keeping one write outstanding at
            // most.
            writeNext(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Posted as a copy, so the message keeps its own bytes.
            handler.obtainMessage(ResponseHandler.DATA, characteristic.getValue().clone()).sendToTarget();
        }
    }

    /**
     * Calls the callback on its looper: connect statuses, and the printer's replies, gathered into
     * whole frames since they may arrive in pieces.
     */
    static class ResponseHandler extends Handler {
        static final int CONNECT = 1;
        static final int DATA = 2;
        /** Bytes received but not yet part of a whole frame. */
        private ByteBuffer pending = ByteBuffer.allocate(0);

        ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read per message from the shared instance, so a callback set after this handler was
            // made is still used.
            RespCallback callback = InstanceHolder.INSTANCE.callback;
            if (msg.what == CONNECT) {
                if (callback != null) {
                    callback.onConnectResponse(msg.arg1, msg.arg2);
                }
                return;
            }
            byte[] data = (byte[]) msg.obj;
            // Appends data after the unread bytes and flips, so reading resumes at the oldest
            // unconsumed byte.
            pending = ByteBuffer.allocate(pending.remaining() + data.length).put(pending).put(data).flip();
            byte[] frame;
            // Takes frames until none is whole; the leftover bytes wait in pending for the next
            // chunk.
            while ((frame = CommandBuilder.nextFrame(pending)) != null) {
                LinkedHashMap<String, String> fields = fields(CommandBuilder.payload(frame));
                // Payloads of a length no block has give null and are dropped without a callback.
                if (fields != null && callback != null) {
                    callback.onDataResponse(fields);
                }
            }
        }

        /**
         * Names each field of the Protocol block that the payload holds, told apart by length.
         * Fields of up to 4 bytes are little-endian numbers, longer ones NUL-padded text.
         */
        static LinkedHashMap<String, String> fields(byte[] payload) {
            SparseArray<AbstractMap.SimpleEntry<String, Integer>> table;
            byte[] keys;
            // The payload length alone picks the block; if two lengths were equal, the earlier
            // branch would always win.
            if (payload.length == Protocol.DEVICE_INFO_LENGTH) {
                table = Protocol.DEVICE_INFO_FIELDS;
                keys = Protocol.DEVICE_INFO_KEYS;
            } else if (payload.length == Protocol.SETTING_LENGTH) {
                table = Protocol.SETTING_FIELDS;
                keys = Protocol.SETTING_KEYS;
            } else if (payload.length == Protocol.STATUS_LENGTH) {
                table = Protocol.STATUS_FIELDS;
                keys = Protocol.STATUS_KEYS;
            } else {
                return null;
            }
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            int offset = 0;
            // keys give the order fields sit in the payload, each starting where the last ended.
            for (byte key : keys) {
                AbstractMap.SimpleEntry<String, Integer> field = table.get(key);
                int length = field.getValue();
                String value;
                // A long keeps a 4-byte field unsigned: 0, 0, 1, 0 gives 65536 and four 0xFF bytes
                // give 4294967295.
                if (length <= 4) {
                    long number = 0;
                    // Walks from the last byte down, so the first byte is least significant: 0x2C,
                    // 0x01 gives 0x012C = 300.
                    for (int i = length - 1; i >= 0; i--) {
                        number = number << 8 | (payload[offset + i] & 0xFF);
                    }
                    value = String.valueOf(number);
                } else {
                    int end = offset;
                    // Text stops at the first NUL or the field's end, whichever comes first.
                    while (end < offset + length && payload[end] != 0) {
                        end++;
                    }
                    value = new String(payload, offset, end - offset, StandardCharsets.US_ASCII);
                }
                fields.put(field.getKey(), value);
                // Skips the whole field, padding included.
                offset += length;
            }
            return fields;
        }
    }
}
