/*
 * Routes Flutter method calls either to Bluetooth LE scanning or to the CTPL printer API. Scanning
 * keeps its callback in the activity's scanCallback field, so stopScan and a repeated
 * startScanDevice both stop the same scan. The printer calls share the CTPL singleton's byte
 * buffer: transPrintInstructions, queryPrintMode and setPrintMode fill it and then flush it to the
 * connected device. setConnectListener, through CTPL.init, installs the response callback that
 * pushes printer events to the activity's event sink.
 */
package com.fendevio.agri_cloud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.Device;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Dispatches calls from the com.fendevio.agri_cloud method channel by name. Unknown names get
 * notImplemented.
 */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            String platformVersion = "Android " + Build.VERSION.RELEASE;
            if (platformVersion != null) {
                result.success(platformVersion);
            } else {
                result.error("UNAVAILABLE", "Platform version not available.", null);
            }
        } else if (call.method.equals("startScanDevice")) {
            BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                result.error("UNAVAILABLE", "Bluetooth is off.", null);
                return;
            }
            // The earlier callback is stopped before its field is overwritten; once replaced, the
            // old scan could no longer be stopped through scanCallback, and two scans would feed
            // the sink.
            if (activity.scanCallback != null)
                bluetoothLeScanner.stopScan(activity.scanCallback);
            activity.scanCallback = new MainActivity$3(activity);
            bluetoothLeScanner.startScan(activity.scanCallback);
            result.success(null);
        } else if (call.method.equals("stopScan")) {
            BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // Replies success even when no scan was started or Bluetooth is off, so Dart can call
            // it unconditionally. scanCallback stays set, and a later start stops it again
            // harmlessly.
            if (activity.scanCallback != null && bluetoothLeScanner != null)
                bluetoothLeScanner.stopScan(activity.scanCallback);
            result.success(null);
        } else if (call.method.equals("connect2Device")) {
            // 参数接收

            String deviceMac = call.argument("deviceMac");
            Log.d("connect to service:", deviceMac);
            // Describes a BLE target at the given MAC address with a fixed GATT service UUID. The
            // reply is sent as soon as CTPL.connect returns and says nothing about whether the
            // link came up; Dart can check with isConnected or wait for a ConnectResponse event.
            Device device = new Device();
            device.port = CTPL.Port.BLE;
            device.address = deviceMac;
            device.serviceUuid = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
            CTPL.connect(device);
            result.success(null);
        } else if (call.method.equals("transPrintInstructions")) {
            String instructions = call.argument("instructions");
            try {
                // 清空 outputStream 的缓冲区
                CTPL.getInstance().outputStream.reset();
                // 打印传递过来的值
                Log.i("MainActivity", "传递过来的指令为：" + instructions);

                // 使用 Java 8 的 Base64 类 进行Base64解码
                byte[] decodedInstructions = Base64.getDecoder().decode(instructions);

                // 打印解码后的结果
                Log.i("MainActivity", "Base64 解析的结果为：" + Arrays.toString(decodedInstructions));
                // The buffer is reset first because flushOutput returns without clearing it when
                // no device is connected; without the reset, bytes left by an earlier call would
                // be sent along with this batch. A missing or malformed Base64 argument makes
                // decode throw, and the outer catch reports it as PRINT_FAILED.
                CTPL printer = CTPL.getInstance();
                // An empty string decodes to a zero-length array, so only the trailing PRINT 1,1
                // line gets buffered.
                if (decodedInstructions != null && decodedInstructions.length > 0) {
                    try {
                        printer.outputStream.write(decodedInstructions);
                    } catch (IOException e) {
                        // The wrapped exception is caught by the outer catch and returned to Dart
                        // as PRINT_FAILED.
                        throw new RuntimeException(e);
                    }
                }
                // 打印
                try {
                    printer.outputStream.write("PRINT 1,1\r\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Success is replied even when flushOutput sent nothing because no device was
                // connected.
                printer.flushOutput();
                Log.i("MainActivity", "我是版本 ----- 3 -----");
                result.success(null);
            } catch (Exception e) {
                Log.e("MainActivity", "An error occurred: " + e.getMessage(), e);
                result.error("PRINT_FAILED", e.getMessage(), null);
            }
        } else if (call.method.equals("setConnectListener")) {
            // CTPL.init is what stores this callback on the connector. It does so only in the
            // app's main process, and repeat calls swap the callback without registering a second
            // receiver.
            CTPL.init(App.instance, new MainActivity$2(activity));
            result.success(null);
        } else if (call.method.equals("disconnectDevice")) {
            if (CTPL.isConnected()) {
                CTPL.disconnect();
            }
            // Replies "disconnect" whether or not a device was connected.
            result.success("disconnect");
        } else if (call.method.equals("isConnected")) {
            result.success(CTPL.isConnected());
        } else if (call.method.equals("queryPrintMode")) {
            // The command is only queued and flushed here; the reply is null, not the printer's
            // mode.
            CTPL.getInstance().queryPrintMode();
            CTPL.getInstance().flushOutput();
            result.success(null);
        } else if (call.method.equals("setPrintMode")) {
            // Always requests Label_Divide; the call's arguments are not read.
            CTPL.getInstance().setPrintMode(PrintMode.Label_Divide);
            CTPL.getInstance().flushOutput();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
