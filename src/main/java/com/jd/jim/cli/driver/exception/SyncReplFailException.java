package com.jd.jim.cli.driver.exception;

import com.jd.jim.cli.driver.types.SyncResult;

/**
 * Fewer replicas confirmed a write than were asked for. The write itself may have been applied;
 * the result keeps the command's reply and the number of confirmations.
 */
public class SyncReplFailException extends RuntimeException {

    private final SyncResult<?> syncResult;

    public SyncReplFailException(String message, SyncResult<?> syncResult) {
        super(message);
        this.syncResult = syncResult;
    }

    public SyncResult<?> getSyncResult() {
        return syncResult;
    }
}
