package com.jd.jim.cli.driver.types;

/**
 * A command's own result together with the number of replicas that confirmed the write.
 */
public class SyncResult<T> {

    private final T opResult;
    private final int syncNumber;

    public SyncResult(T opResult, int syncNumber) {
        this.opResult = opResult;
        this.syncNumber = syncNumber;
    }

    public T getOpResult() {
        return opResult;
    }

    public int getSyncNumber() {
        return syncNumber;
    }
}
