/*
 * Converts strings to and from UTF-8 bytes, delegating both directions to SafeEncoder, so
 * serialized values match routing-key bytes.
 */
package com.jd.jim.cli.serializer;

import com.jd.jim.cli.driver.util.SafeEncoder;

/**
 * Strings as UTF-8 bytes.
 */
public class StringSerializer implements Serializer<String> {

    public byte[] serialize(String str) {
        return SafeEncoder.encode(str);
    }

    public String deserialize(byte[] bytes) {
        return SafeEncoder.encode(bytes);
    }
}
