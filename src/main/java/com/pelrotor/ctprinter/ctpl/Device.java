package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A printer to connect to: the caller sets the port and its address, Connector fills in the link.
 */
public class Device {
    public CTPL.Port port;
    /** SPP and BLE: the printer's MAC address. */
    public String address;
    /** BLE: the service that holds the write and notify characteristics. */
    public String serviceUuid;
    public volatile boolean connected;

    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    /** BLE: the most bytes one write carries, the MTU less the 3-byte ATT header. */
    public int packetSize = 20;
    /** BLE: packets waiting for the write in progress to be confirmed. */
    public final Queue<byte[]> packetQueue = new ConcurrentLinkedQueue<>();
    public volatile boolean writing;

    public BluetoothSocket socket;

    public int usbVendorId = -1;
    public int usbProductId = -1;
    public UsbDeviceConnection usbConnection;
    public UsbEndpoint usbInEndpoint;
    public UsbEndpoint usbOutEndpoint;
}
