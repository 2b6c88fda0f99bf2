package com.pelrotor.ctprinter.ctpl;

/** Clears the SDK's singleton, which outlives each test's application, before the next test. */
public final class ConnectorState {
    public static void clear() {
        Connector connector = Connector.InstanceHolder.INSTANCE;
        connector.receiver = null;
        connector.callback = null;
        connector.device = null;
    }
}
