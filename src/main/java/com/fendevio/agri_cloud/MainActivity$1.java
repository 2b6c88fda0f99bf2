/*
 * Stream handler for the scan event channel: onListen stores the Dart listener's sink on the
 * activity and onCancel clears it, so the scan and printer callbacks emit events only while a
 * listener is attached.
 */
package com.fendevio.agri_cloud;

import io.flutter.plugin.common.EventChannel;

class MainActivity$1 implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public MainActivity$1(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onListen(Object obj, EventChannel.EventSink eventSink) {
        // 缓存事件通道
        this.activity.eventSink = eventSink;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.activity.eventSink = null;
    }
}
