package com.jd.jim.cli.driver.spi;

import java.util.List;

/**
 * A connection to the node that serves one slot.
 */
public interface Connection {

    /**
     * Sends the command with its key and arguments, then waits until syncNum replicas confirmed
     * it or syncTimeout ms passed. Returns the command's reply at index 0 (an error reply as a
     * RuntimeException, not thrown; MOVED as one whose message is exactly "MOVED") and the number
     * of confirming replicas as a Long at index 1.
     */
    List<Object> syncEx(int syncNum, long syncTimeout, byte[] command, byte[] key, byte[][] args);
}
