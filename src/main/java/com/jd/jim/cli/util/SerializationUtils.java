package com.jd.jim.cli.util;

import com.jd.jim.cli.serializer.Serializer;

/**
 * Serializer calls that let null through: null in, null out.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> byte[] serialize(T t, Serializer<T> serializer) {
        return t == null ? null : serializer.serialize(t);
    }

    /**
     * Each element in order, for example ["a", "b"] becomes [a bytes, b bytes].
     */
    public static <T> byte[][] serialize(T[] ts, Serializer<T> serializer) {
        if (ts == null) {
            return null;
        }
        byte[][] ret = new byte[ts.length][];
        for (int i = 0; i < ts.length; i++) {
            ret[i] = serialize(ts[i], serializer);
        }
        return ret;
    }

    public static <T> T deserialize(byte[] bytes, Serializer<T> serializer) {
        return bytes == null ? null : serializer.deserialize(bytes);
    }
}
