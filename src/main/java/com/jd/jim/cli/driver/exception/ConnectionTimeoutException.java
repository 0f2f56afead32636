package com.jd.jim.cli.driver.exception;

/**
 * A socket read that timed out before the server answered.
 */
public class ConnectionTimeoutException extends RuntimeException {

    public ConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
