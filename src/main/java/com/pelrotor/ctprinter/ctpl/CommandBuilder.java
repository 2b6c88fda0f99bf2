package com.pelrotor.ctprinter.ctpl;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The frame that carries a command to the printer and its reply back, both ways in one layout:
 * <pre>
 * HEAD | command (2) | QUERY or SET (1) | payload length (2, little-endian) | payload | checksum (1)
 * </pre>
 * The checksum is the low byte of the sum of the bytes between HEAD and the checksum.
 */
public final class CommandBuilder {
    public static final byte HEAD = (byte) 0xA5;
    public static final byte QUERY = 1;
    public static final byte SET = 0;
    /** The bytes before the payload. */
    public static final int HEADER_LENGTH = 6;

    public static byte[] build(byte[] command, byte[] payload, boolean query) {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[HEADER_LENGTH + length + 1];
        frame[0] = HEAD;
        frame[1] = command[0];
        frame[2] = command[1];
        frame[3] = query ? QUERY : SET;
        frame[4] = (byte) length;
        frame[5] = (byte) (length >> 8);
        if (length > 0) {
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, length);
        }
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /**
     * Takes the next whole frame from in, skipping bytes that start none or fail the checksum.
     * Returns null, with in left at the unfinished frame, until one has fully arrived.
     */
    public static byte[] nextFrame(ByteBuffer in) {
        while (in.remaining() > HEADER_LENGTH) {
            int start = in.position();
            if (in.get(start) == HEAD) {
                byte[] frame = new byte[HEADER_LENGTH + ((in.get(start + 4) & 0xFF) | (in.get(start + 5) & 0xFF) << 8) + 1];
                if (in.remaining() < frame.length) {
                    return null;
                }
                in.get(frame);
                if (frame[frame.length - 1] == checksum(frame)) {
                    return frame;
                }
            }
            in.position(start + 1);
        }
        return null;
    }

    public static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length - 1);
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }
}
