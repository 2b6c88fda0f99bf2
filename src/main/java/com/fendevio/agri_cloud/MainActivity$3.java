/*
 * Scan callback that sends each result's device to Dart as "name - address". It keeps only devices
 * with a non-empty name whose type is LE or dual-mode, and skips every result while no Dart
 * listener holds the event sink.
 */
package com.fendevio.agri_cloud;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

class MainActivity$3 extends ScanCallback {
    public final MainActivity activity;

    public MainActivity$3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        // No record of devices already sent is kept, so a device the scanner reports again is sent
        // again.
        if (!(!TextUtils.isEmpty(device.getName()) && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) || this.activity.eventSink == null) {
            return;
        }
        this.activity.eventSink.success(device.getName() + " - " + device.getAddress());
    }
}
