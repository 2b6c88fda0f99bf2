/*
 * Static lookup tables for the printer protocol: indexed two-byte command codes, setting codes,
 * and three field layouts (device info, settings, status). Each layout maps a one-based key to a
 * field name and a byte width. The static block fills the layouts and adds up each layout's widths
 * into the matching LENGTH constant. CTPL selects commands by array position, using COMMANDS[10]
 * for the print-mode query and SET_COMMANDS[0] for setting the mode, so entries must keep their
 * order.
 */
package com.pelrotor.ctprinter.ctpl;

import android.util.SparseArray;

import java.util.AbstractMap;

abstract class Protocol {


    public static final String[] PASSWORDS = new String[]{"0000", "1234"};
    /**
     * Callers index this array by position, so inserting or removing an entry changes which bytes
     * an existing index sends.
     */
    public static final byte[][] COMMANDS = new byte[][]{
            {6, 2},
            {4, 2},
            {5, 53},
            {5, 17},
            {5, 7},
            {5, 2},
            {5, 3},
            {5, 18},
            {5, 51},
            {5, 6},
            {5, 52},
            {6, 3},
            {6, 4},
            {5, 4},
            {6, 8}};


    /**
     * Also read by position; setPrintMode sends entry 0 together with a one-byte payload.
     */
    public static final byte[][] SET_COMMANDS = new byte[][]{{5, 52}, {5, 17}, {5, 7}, {5, 18}, {5, 49}};
    public static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> DEVICE_INFO_FIELDS;
    public static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> SETTING_FIELDS;
    public static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> STATUS_FIELDS;
    /**
     * Totals of the field widths, computed in the static block: 25 bytes for device info, 19 for
     * settings, 72 for status.
     */
    public static final int DEVICE_INFO_LENGTH;
    public static final int SETTING_LENGTH;
    public static final int STATUS_LENGTH;
    /**
     * These key arrays also set the iteration order of the sums below. Each byte key widens to the
     * int key of the SparseArray.
     */
    public static final byte[] DEVICE_INFO_KEYS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final byte[] SETTING_KEYS = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    public static final byte[] STATUS_KEYS = new byte[]{1, 2, 3, 4, 5};

    static {
        DEVICE_INFO_FIELDS = new SparseArray<>();
        SETTING_FIELDS = new SparseArray<>();
        STATUS_FIELDS = new SparseArray<>();
        // Each entry maps a field key to its name and byte length
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[0], new AbstractMap.SimpleEntry<>("Model", 16));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[1], new AbstractMap.SimpleEntry<>("Dpi", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[2], new AbstractMap.SimpleEntry<>("SupportCompress", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[3], new AbstractMap.SimpleEntry<>("TwoColor", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 1));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 2));
        DEVICE_INFO_FIELDS.put(DEVICE_INFO_KEYS[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 1));
        SETTING_FIELDS.put(SETTING_KEYS[0], new AbstractMap.SimpleEntry<>("FunctionStatus", 4));
        SETTING_FIELDS.put(SETTING_KEYS[1], new AbstractMap.SimpleEntry<>("PaperType", 1));
        SETTING_FIELDS.put(SETTING_KEYS[2], new AbstractMap.SimpleEntry<>("GapHeightMM", 1));
        SETTING_FIELDS.put(SETTING_KEYS[3], new AbstractMap.SimpleEntry<>("FeedOffsetMM", 1));
        SETTING_FIELDS.put(SETTING_KEYS[4], new AbstractMap.SimpleEntry<>("Density", 1));
        SETTING_FIELDS.put(SETTING_KEYS[5], new AbstractMap.SimpleEntry<>("Speed", 2));
        SETTING_FIELDS.put(SETTING_KEYS[6], new AbstractMap.SimpleEntry<>("Direction", 1));
        SETTING_FIELDS.put(SETTING_KEYS[7], new AbstractMap.SimpleEntry<>("PrintOffsetYMM", 1));
        SETTING_FIELDS.put(SETTING_KEYS[8], new AbstractMap.SimpleEntry<>("PrintOffsetXMM", 1));
        SETTING_FIELDS.put(SETTING_KEYS[9], new AbstractMap.SimpleEntry<>("CalibrationMM", 1));
        SETTING_FIELDS.put(SETTING_KEYS[10], new AbstractMap.SimpleEntry<>("AutoShutdown", 1));
        SETTING_FIELDS.put(SETTING_KEYS[11], new AbstractMap.SimpleEntry<>("MemoryBufferIdle", 4));
        STATUS_FIELDS.put(STATUS_KEYS[0], new AbstractMap.SimpleEntry<>("PrintMode", 1));
        STATUS_FIELDS.put(STATUS_KEYS[1], new AbstractMap.SimpleEntry<>("SerialNumber", 48));
        STATUS_FIELDS.put(STATUS_KEYS[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 16));
        STATUS_FIELDS.put(STATUS_KEYS[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 6));
        STATUS_FIELDS.put(STATUS_KEYS[4], new AbstractMap.SimpleEntry<>("Battery", 1));
        int statusLength = 0;
        int deviceInfoLength = 0;

        // Loops up to the map size and looks up KEYS[i], so the key array and the put calls must
        // list the same keys. SparseArray.get returns null for an absent key, which would throw
        // here during class initialization.
        for (int i = 0; i < DEVICE_INFO_FIELDS.size(); i++) {
            deviceInfoLength += DEVICE_INFO_FIELDS.get(DEVICE_INFO_KEYS[i]).getValue();
        }

        DEVICE_INFO_LENGTH = deviceInfoLength;
        int settingLength = 0;

        for (int i = 0; i < SETTING_FIELDS.size(); i++) {
            settingLength += SETTING_FIELDS.get(SETTING_KEYS[i]).getValue();
        }

        SETTING_LENGTH = settingLength;

        for (int i = 0; i < STATUS_FIELDS.size(); i++) {
            statusLength += STATUS_FIELDS.get(STATUS_KEYS[i]).getValue();
        }

        STATUS_LENGTH = statusLength;
    }
}
