/*
 * Flutter host activity: configureFlutterEngine registers plugins, gives the method channel to
 * MethodCallDispatcher, and gives the scan event channel to the stream handler that fills
 * eventSink. The scan and printer callbacks share eventSink through this activity. scanCallback
 * holds the running BLE scan so the dispatcher can stop it later.
 */
package com.fendevio.agri_cloud;

import android.bluetooth.le.ScanCallback;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    public static final int DEFAULT_ARG = 0;
    public ScanCallback scanCallback;
    public EventChannel.EventSink eventSink;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // MethodChannel 用于调用原生的方法
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendevio.agri_cloud")
                .setMethodCallHandler(new MethodCallDispatcher(this));

        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendevio.agri_cloud/scan").setStreamHandler(new MainActivity$1(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // UMConfigure is set up before super.onCreate, because FlutterActivity's onCreate is where
        // the engine is created and configureFlutterEngine is called.
        UMConfigure.setLogEnabled(true);
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "Umeng");
        super.onCreate(savedInstanceState);
    }
}
