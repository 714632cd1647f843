// Stand-in for the platform's Serialize: big-endian primitives and null-safe Long/String codecs.
package com.garnolor.dqc.commons.serialize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Serialize {
    /** A presence byte, then 8 bytes. */
    public static final ISerializer<Long> LONG = new ISerializer<Long>() {
        @Override
        public void serialize(Long v, OutputStream out) throws IOException {
            out.write(v == null ? 0 : 1);
            if (v != null) {
                serializeLong(v, out);
            }
        }

        @Override
        public Long deserialize(InputStream in) throws IOException {
            return new DataInputStream(in).readBoolean() ? deserializeLong(in) : null;
        }
    };

    /** The UTF-8 length (-1 for null), then the bytes. */
    public static final ISerializer<String> STRING = new ISerializer<String>() {
        @Override
        public void serialize(String v, OutputStream out) throws IOException {
            byte[] b = v == null ? null : v.getBytes(StandardCharsets.UTF_8);
            serializeInt(b == null ? -1 : b.length, out);
            if (b != null) {
                out.write(b);
            }
        }

        @Override
        public String deserialize(InputStream in) throws IOException {
            int n = deserializeInt(in);
            if (n < 0) {
                return null;
            }
            byte[] b = new byte[n];
            new DataInputStream(in).readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    };

    private Serialize() {
    }

    public static void serializeInt(int v, OutputStream out) throws IOException {
        new DataOutputStream(out).writeInt(v);
    }

    public static int deserializeInt(InputStream in) throws IOException {
        return new DataInputStream(in).readInt();
    }

    public static void serializeLong(long v, OutputStream out) throws IOException {
        new DataOutputStream(out).writeLong(v);
    }

    public static long deserializeLong(InputStream in) throws IOException {
        return new DataInputStream(in).readLong();
    }
}
