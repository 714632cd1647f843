// Stand-in for the platform's ColumnSerializerFactory: a null-safe serializer per column type.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public final class ColumnSerializerFactory {
    private static final ISerializer<Boolean> BOOLEAN = new Ser<Boolean>() {
        void write(Boolean v, DataOutputStream out) throws IOException {
            out.writeBoolean(v);
        }

        Boolean read(DataInputStream in) throws IOException {
            return in.readBoolean();
        }
    };
    private static final ISerializer<Integer> INTEGER = new Ser<Integer>() {
        void write(Integer v, DataOutputStream out) throws IOException {
            out.writeInt(v);
        }

        Integer read(DataInputStream in) throws IOException {
            return in.readInt();
        }
    };
    private static final ISerializer<BigInteger> LONG = new Ser<BigInteger>() {
        void write(BigInteger v, DataOutputStream out) throws IOException {
            writeBytes(v.toByteArray(), out);
        }

        BigInteger read(DataInputStream in) throws IOException {
            return new BigInteger(readBytes(in));
        }
    };
    private static final ISerializer<BigDecimal> FLOAT = new Ser<BigDecimal>() {
        void write(BigDecimal v, DataOutputStream out) throws IOException {
            out.writeInt(v.scale());
            writeBytes(v.unscaledValue().toByteArray(), out);
        }

        BigDecimal read(DataInputStream in) throws IOException {
            int scale = in.readInt();
            return new BigDecimal(new BigInteger(readBytes(in)), scale);
        }
    };
    private static final ISerializer<Date> DATE = new Ser<Date>() {
        void write(Date v, DataOutputStream out) throws IOException {
            out.writeLong(v.getTime());
        }

        Date read(DataInputStream in) throws IOException {
            return new Date(in.readLong());
        }
    };
    /** Java serialization of the value. */
    private static final ISerializer<Object> ANY = new Ser<Object>() {
        void write(Object v, DataOutputStream out) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(v);
            }
            writeBytes(bos.toByteArray(), out);
        }

        Object read(DataInputStream in) throws IOException {
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
                return ois.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    };

    private ColumnSerializerFactory() {
    }

    public static ISerializer<?> getSerializer(RuntimeDataType type) {
        switch (type.toEnum()) {
            case BOOLEAN:
                return BOOLEAN;
            case INTEGER:
                return INTEGER;
            case LONG:
                return LONG;
            case FLOAT:
                return FLOAT;
            case STRING:
                return Serialize.STRING;
            case DAY:
            case DATETIME:
                return DATE;
            default:
                return ANY;
        }
    }

    private static void writeBytes(byte[] b, DataOutputStream out) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** A presence byte, then the value when it is not null. */
    private abstract static class Ser<T> implements ISerializer<T> {
        @Override
        public void serialize(T v, OutputStream out) throws IOException {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBoolean(v != null);
            if (v != null) {
                write(v, d);
            }
        }

        @Override
        public T deserialize(InputStream in) throws IOException {
            DataInputStream d = new DataInputStream(in);
            return d.readBoolean() ? read(d) : null;
        }

        abstract void write(T v, DataOutputStream out) throws IOException;

        abstract T read(DataInputStream in) throws IOException;
    }
}
