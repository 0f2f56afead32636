package com.jd.jim.cli.monitor;

import java.util.logging.Logger;

/**
 * Records one line per call: the operation, how it ended, how long it took and how many value
 * bytes it carried.
 */
public class MonitorPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(MonitorPostProcessor.class.getName());

    /**
     * How a call ended.
     */
    public enum OperationResultType {
        SUCCESS, FAIL, TIMEOUT
    }

    /**
     * Logs the record at INFO, for example "syncset SUCCESS 2 ms 5 bytes". A null value counts as
     * no bytes.
     */
    public void postProcess(String operation, OperationResultType resultType, long startTime, byte[]... values) {
        long elapsed = System.currentTimeMillis() - startTime;
        long bytes = 0;
        for (byte[] value : values) {
            if (value != null) {
                bytes += value.length;
            }
        }
        LOGGER.info(operation + " " + resultType + " " + elapsed + " ms " + bytes + " bytes");
    }
}
