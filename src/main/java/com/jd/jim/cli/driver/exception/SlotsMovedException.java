package com.jd.jim.cli.driver.exception;

/**
 * The server answered MOVED: the key's slot now lives on another node.
 */
public class SlotsMovedException extends RuntimeException {

    public SlotsMovedException(String message, Throwable cause) {
        super(message, cause);
    }
}
