package com.jd.jim.cli.driver.spi;

/**
 * Hands out connections routed by key, and keeps the slot map they are routed by.
 */
public interface ConnectionFactory {

    /**
     * A connection to the master that serves the key's slot.
     */
    Connection getConnection(byte[] key);

    /**
     * Reads the slot map from the cluster again, after a slot has moved.
     */
    void refresh();
}
