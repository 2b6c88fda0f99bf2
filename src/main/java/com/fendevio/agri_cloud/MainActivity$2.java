/*
 * Printer response callback that logs each connection change and each data field, and forwards
 * them to Dart over the activity's event sink as strings tagged ConnectResponse¥ or DataResponse¥.
 * While no listener is attached, events are only logged.
 */
package com.fendevio.agri_cloud;

import android.util.Log;

import com.pelrotor.ctprinter.ctpl.RespCallback;

import java.util.LinkedHashMap;
import java.util.Map;

class MainActivity$2 implements RespCallback {
    public final MainActivity activity;

    public MainActivity$2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectResponse(final int port, final int status) {
        if (this.activity.eventSink != null) {
            // port is a CTPL.Port ordinal, so the USB disconnect reported by CTPL.disconnect with
            // status s arrives as ConnectResponse¥4 - s.
            this.activity.eventSink.success("ConnectResponse¥" + port + " - " + status);
        }
        Log.d("App.TAG", "port=" + port + ",reason=" + status);
    }

    @Override
    public final void onDataResponse(LinkedHashMap<String, String> data) {
        // One event per entry, in the LinkedHashMap's insertion order, so a three-entry map yields
        // three separate DataResponse events.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            Log.d("App.TAG", entry.getKey() + " = " + entry.getValue());
            if (this.activity.eventSink != null) {
                this.activity.eventSink.success("DataResponse¥" + entry.getKey() + "=" + entry.getValue());
            }
        }
    }
}
