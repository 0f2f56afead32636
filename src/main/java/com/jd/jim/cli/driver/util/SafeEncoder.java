package com.jd.jim.cli.driver.util;

import java.nio.charset.Charset;

/**
 * UTF-8 conversion between text and the bytes sent to the server.
 */
public final class SafeEncoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private SafeEncoder() {
    }

    public static byte[] encode(String str) {
        return str.getBytes(UTF_8);
    }

    public static String encode(byte[] data) {
        return new String(data, UTF_8);
    }
}
