package com.pelrotor.ctprinter.ctpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by CTPL.init for the phone's Bluetooth, USB and Wi-Fi broadcasts.
 */
public class DeviceStateReceiver extends BroadcastReceiver {
    /** The package's own action that carries the reply to a USB permission request. */
    public final String usbPermissionAction;

    public DeviceStateReceiver(String usbPermissionAction) {
        this.usbPermissionAction = usbPermissionAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
