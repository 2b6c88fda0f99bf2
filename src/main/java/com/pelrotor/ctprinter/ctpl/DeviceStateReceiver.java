package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Registered by CTPL.init for the phone's Bluetooth, USB and Wi-Fi broadcasts: answers the
 * printer's pairing request, notices a lost link, and hands on the USB permission reply.
 */
public class DeviceStateReceiver extends BroadcastReceiver {
    /** The package's own action that carries the reply to a USB permission request. */
    public final String usbPermissionAction;
    private int pairingRequests;

    public DeviceStateReceiver(String usbPermissionAction) {
        this.usbPermissionAction = usbPermissionAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        Device device = connector.device;
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        boolean printer = device != null && bluetoothDevice != null && bluetoothDevice.getAddress().equals(device.address);
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action) && printer) {
            // Each further request from the printer tries the next password.
            bluetoothDevice.setPin(Protocol.PASSWORDS[pairingRequests++ % Protocol.PASSWORDS.length].getBytes());
            abortBroadcast();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && printer
                || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            connector.linkLost(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && connector.usbDevice != null
                && connector.usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
            CTPL.disconnect();
        } else if (usbPermissionAction.equals(action)) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connector.openUsb();
            } else {
                connector.report(CTPL.Port.USB, RespCallback.CONNECT_FAILED);
            }
        }
    }
}
