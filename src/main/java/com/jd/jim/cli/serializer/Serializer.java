package com.jd.jim.cli.serializer;

/**
 * Turns keys and values into the bytes sent to the server, and replies back into values.
 */
public interface Serializer<T> {

    byte[] serialize(T t);

    T deserialize(byte[] bytes);
}
