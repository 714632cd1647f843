// Stand-in for the platform's SerializationUtils: longs in byte arrays.
package com.garnolor.dqc.commons.util;

/** A long takes the 8 bytes at pos, big-endian. */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static void serializeLong(long v, byte[] buf, int pos) {
        for (int i = 7; i >= 0; i--) {
            buf[pos + i] = (byte) v;
            v >>>= 8;
        }
    }

    public static long deserializeLong(byte[] buf, int pos) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (buf[pos + i] & 0xff);
        }
        return v;
    }
}
