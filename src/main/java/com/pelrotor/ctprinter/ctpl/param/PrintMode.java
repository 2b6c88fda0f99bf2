package com.pelrotor.ctprinter.ctpl.param;

/** The printer's print mode; its value is the byte that the set command carries. */
public enum PrintMode {
    Label_Divide(1);

    private final int value;

    PrintMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
