package com.pelrotor.ctprinter.ctpl;

import java.util.LinkedHashMap;

/**
 * What the SDK reports to its caller. Connector reports on the main looper.
 */
public interface RespCallback {
    /** The link is up and commands can be flushed. */
    int CONNECTED = 1;
    /** The link could not be opened. */
    int CONNECT_FAILED = 2;
    /** A link that was up is closed, by either side. */
    int DISCONNECTED = 4;

    /**
     * @param port   the {@link CTPL.Port} ordinal
     * @param status CONNECTED, CONNECT_FAILED or DISCONNECTED
     */
    void onConnectResponse(int port, int status);

    /** One printer reply: one entry per field of the block it carries, in the block's order. */
    void onDataResponse(LinkedHashMap<String, String> data);
}
