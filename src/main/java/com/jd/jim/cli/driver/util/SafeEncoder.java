package com.jd.jim.cli.driver.util;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversion between text and the bytes sent to the server.
 */
public final class SafeEncoder {

    private SafeEncoder() {
    }

    public static byte[] encode(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String encode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
