/*
 * Sends write commands whose replies carry, besides the command result, a sync count, and turns
 * each reply into a typed Java value. Each command method captures a start timestamp, serializes
 * String arguments with keySerializer or stringSerializer, picks an executor from the key, and
 * runs conn.syncEx inside executeWrite. The reply list then goes through one of the convert
 * helpers, which call exceptionFilter and checkSyncNumber before unwrapping element 0. A
 * SlotsMovedException causes processRedirect and one re-invocation of the same method with the
 * original arguments while the shared atSlotsMovedException guard is raised. Every outcome is
 * reported through postProcessOperation as SUCCESS, TIMEOUT or FAIL, except the empty-map shortcut
 * in syncHMSet, which returns before any request.
 */
package com.jd.jim.cli;

import com.jd.jim.cli.driver.command.ListCommands;
import com.jd.jim.cli.driver.exception.ConnectionTimeoutException;
import com.jd.jim.cli.driver.exception.SlotsMovedException;
import com.jd.jim.cli.driver.exception.SyncReplFailException;
import com.jd.jim.cli.driver.spi.Connection;
import com.jd.jim.cli.driver.spi.ConnectionFactory;
import com.jd.jim.cli.driver.types.SyncResult;
import com.jd.jim.cli.driver.util.SafeEncoder;
import com.jd.jim.cli.monitor.MonitorPostProcessor;
import com.jd.jim.cli.serializer.Serializer;
import com.jd.jim.cli.util.SerializationUtils;
import com.jd.jim.cli.util.TimeoutUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implement of redis sync repl commands.
 */
abstract class AbstractSyncReplClient extends AbstractClient {

    /**
     * Only forwards the connection factory and both serializers to AbstractClient; keySerializer,
     * used by every String overload below, is not a constructor argument here and is inherited
     * rather than declared in this class.
     */
    protected AbstractSyncReplClient(final ConnectionFactory connectionFactory,
                                     final Serializer<String> stringSerializer,
                                     final Serializer<Object> objSerializer) {
        super(connectionFactory, stringSerializer, objSerializer);
    }


    /**
     * Writes the value with SET and returns true when reply element 0 decodes to OK (any letter
     * case) and the reported sync count is at least syncNum; a lower count throws
     * SyncReplFailException instead of returning false. The byte[] overloads send key and value
     * unchanged, so the caller owns their encoding.
     */
    public Boolean syncSet(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        // Taken before routing, so the duration passed to the monitor covers executor lookup, the
        // round trip and reply conversion.
        final long startTime = getStartTimeStamp();

        try {
            // The byte[] key is wrapped in a one-element array for executor lookup, whereas the
            // String overloads pass the original String; executeWrite supplies the Connection that
            // doOp uses.
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // syncEx takes the sync count and timeout first, then the command name, the
                    // key and the remaining arguments; for SET the only argument is the value.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SET.rawName, key, new byte[][]{value});
                }
            });

            // Conversion sits inside the try, so an exception that the connection stored in the
            // reply is rethrown here by exceptionFilter and handled by the catch below; a MOVED
            // reply becomes a SlotsMovedException and drives the redirect path.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            // The monitor receives only the value bytes, never the key.
            postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Redirect path: taken only when isAtSlotsMovedException reports false. The retry
            // re-enters this method with the same arguments, so it takes its own start time and
            // records its own outcome; this frame records nothing more, whether the retry returns
            // or throws.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    // Raised before processRedirect and lowered in the finally, so the guard stays
                    // up for the whole nested call even if processRedirect or the retry throws.
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSet(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            // Reached by every other RuntimeException, including a SlotsMovedException while the
            // guard is already up; only ConnectionTimeoutException counts as TIMEOUT, everything
            // else as FAIL.
            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            // The caught exception is rethrown unchanged after the metric, so callers see the
            // driver's own exception type.
            throw ex;
        }
    }


    /**
     * String form of syncSet: the key goes through keySerializer and the value through
     * stringSerializer before the try block, so a serialization failure is neither retried nor
     * reported to the monitor. The result follows the same OK-to-boolean rule and sync-count check
     * as the byte[] overload.
     */
    public Boolean syncSet(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        // Serialized once per invocation; a redirect retry calls this overload again with the
        // original Strings and serializes them anew.
        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            // The executor is chosen from the String key itself, not from rawKey.
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SET.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            Boolean retVal = convertOKToBoolean(reply, syncNum);

            // The monitor sees the serialized value bytes rather than the String.
            postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    // Passes the original key and value, not rawKey/rawValue, so the nested call
                    // repeats the whole serialize-send-convert sequence.
                    return syncSet(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Overwrites part of the stored string starting at offset with SETRANGE and returns reply
     * element 0 as a Long; under Redis semantics that is the string length after the write. The
     * offset travels as decimal text, for example offset 6 becomes the bytes of "6".
     */
    public Long syncSetRange(final byte[] key, final byte[] value, final long offset, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Argument order is fixed by the command: the offset text first, then the
                    // value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETRANGE.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(offset)), value});
                }
            });

            // convertToLong casts element 0 straight to Long, so the reply must hold an integer
            // there once exceptionFilter has passed.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Same one-shot redirect as in syncSet; the retry carries offset along unchanged.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetRange(key, value, offset, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            // Only the value bytes are reported, not the offset.
            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncSetRange: key via keySerializer, value via stringSerializer, offset as
     * decimal text; returns the Long from the reply after the sync-count check.
     */
    public Long syncSetRange(final String key, final String value, final long offset, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // Only the value goes through stringSerializer; the offset is encoded separately with
        // SafeEncoder inside doOp.
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The offset is encoded inside doOp, each time the operation runs, from the
                    // captured long.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETRANGE.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(offset)), rawValue});
                }
            });

            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // The nested call receives the original Strings and offset, so serialization runs
            // again there.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetRange(key, value, offset, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCSETRANGE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Deletes one key with DEL and returns reply element 0 as a Long, under Redis semantics the
     * number of keys removed (0 or 1 for a single key). Unlike the value-carrying writes, the
     * monitor gets only the command name, result type and start time.
     */
    public Long syncDel(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();
        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // DEL takes nothing beyond the key, so an empty argument array is passed.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DEL.rawName, key, new byte[0][]);
                }
            });

            // A Long result of 0 is still a success as long as the sync count is met; absence of
            // the key is not an error here.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Redirect retry with the same key bytes and sync settings; see syncSet for how the
            // guard and metrics behave.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDel(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            // No value exists to report, so both failure branches pass only the start time.
            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncDel: only the key is serialized, with keySerializer, and the executor is
     * picked from the String key.
     */
    public Long syncDel(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Sends the serialized key and an empty argument list.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DEL.rawName, rawKey, new byte[0][]);
                }
            });

            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // The retry passes the original String key back in.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDel(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDEL.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Sets a time-to-live in whole seconds with EXPIRE. The timeout is converted by
     * TimeoutUtils.toSeconds before the start timestamp is taken, so that conversion is not part
     * of the monitored duration. Returns true only when reply element 0 equals 1.
     */
    public Boolean syncExpire(final byte[] key, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        // Computed once here; the redirect retry passes the original timeout and unit, so the
        // nested call converts them again.
        final long seconds = TimeoutUtils.toSeconds(timeout, unit);
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The seconds value is sent as decimal text after the key, e.g. 30 becomes the
                    // bytes of "30".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.EXPIRE.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(seconds))});
                }
            });

            // Under Redis semantics EXPIRE answers 1 when the timeout was set and 0 when the key
            // does not exist, which this converter turns into false rather than an exception.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry keeps the original timeout and unit rather than the converted seconds.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncExpire(key, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncExpire: the key goes through keySerializer; the timeout is converted with
     * TimeoutUtils.toSeconds and sent as decimal text; returns true only for a reply integer of 1.
     */
    public Boolean syncExpire(final String key, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        final long seconds = TimeoutUtils.toSeconds(timeout, unit);
        final long startTime = getStartTimeStamp();

        // Serialization happens after the start timestamp, so its cost is included in the
        // monitored duration.
        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.EXPIRE.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(seconds))});
                }
            });

            // A false result here still passed the sync-count check; a short count throws instead.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key and reconverts the timeout.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncExpire(key, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Same as syncExpire but in milliseconds: TimeoutUtils.toMillis converts the timeout and
     * PEXPIRE carries it. Returns true only when the reply integer is 1.
     */
    public Boolean syncPExpire(final byte[] key, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        // Converted before the start timestamp; the millisecond count is what goes over the wire.
        final long millis = TimeoutUtils.toMillis(timeout, unit);
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Sent as decimal text, e.g. 1500 becomes the bytes of "1500".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PEXPIRE.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(millis))});
                }
            });

            // Reply integer 1 gives true; any other value gives false.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // The retry recomputes millis from the original timeout and unit.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPExpire(key, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncPExpire: key serialized with keySerializer, milliseconds sent as decimal
     * text, boolean from the reply integer after the sync-count check.
     */
    public Boolean syncPExpire(final String key, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        final long millis = TimeoutUtils.toMillis(timeout, unit);
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            // Executor lookup uses the String key.
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PEXPIRE.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(millis))});
                }
            });

            // Reply integer 1 gives true; 0 or any other value gives false.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes the original String key and timeout arguments.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPExpire(key, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCPEXPIRE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Sets an absolute expiry in Unix seconds with EXPIREAT. The date must not be null: getTime is
     * called before the try, so a null Date throws NullPointerException without any metric being
     * recorded.
     */
    public Boolean syncExpireAt(final byte[] key, final Date date, final int syncNum, final long syncTimeout) {
        // Integer division drops the milliseconds: a Date at 12,345 ms after the epoch sends 12.
        final long unixTime = date.getTime() / 1000;
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The seconds value follows the key as its only argument.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.EXPIREAT.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(unixTime))});
                }
            });

            // Reply integer 1 gives true, everything else false.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes the same Date object, so the nested call derives the same seconds
            // value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncExpireAt(key, date, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncExpireAt: key through keySerializer, date truncated to whole seconds and
     * sent as text; returns true only for a reply integer of 1.
     */
    public Boolean syncExpireAt(final String key, final Date date, final int syncNum, final long syncTimeout) {
        // Same truncating division as the byte[] overload; milliseconds are lost.
        final long unixTime = date.getTime() / 1000;
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.EXPIREAT.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(unixTime))});
                }
            });

            // Boolean from the reply integer after the sync-count check.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key and divides the date again.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncExpireAt(key, date, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Sets an absolute expiry in Unix milliseconds with PEXPIREAT, keeping the full precision of
     * date.getTime(). A null Date throws before the try and is not recorded.
     */
    public Boolean syncPExpireAt(final byte[] key, final Date date, final int syncNum, final long syncTimeout) {
        // No division here, unlike syncExpireAt: 12,345 ms after the epoch is sent as 12345.
        final long unixTimeInMillis = date.getTime();
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PEXPIREAT.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(unixTimeInMillis))});
                }
            });

            // Reply integer 1 gives true.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes the same Date.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPExpireAt(key, date, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncPExpireAt: key through keySerializer, full millisecond timestamp sent as
     * text, boolean from the reply integer.
     */
    public Boolean syncPExpireAt(final String key, final Date date, final int syncNum, final long syncTimeout) {
        final long unixTimeInMillis = date.getTime();
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PEXPIREAT.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(unixTimeInMillis))});
                }
            });

            // Same 1-means-true mapping as the byte[] overload.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Original String key is passed back in for the retry.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPExpireAt(key, date, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCPEXPIREAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Replaces the value with GETSET and returns reply element 0 as raw bytes, under Redis
     * semantics the previous value. The monitor gets the new value, not the returned old one.
     */
    public byte[] syncGetSet(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The new value is the only argument after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.GETSET.rawName, key, new byte[][]{value});
                }
            });

            // convertToByte hands back element 0 untouched, so whatever the server sent as the old
            // value is returned as-is.
            byte[] retVal = convertToByte(reply, syncNum);

            postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same new value; the nested call's result is returned from this
            // frame.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncGetSet(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncGetSet: key through keySerializer, new value through stringSerializer;
     * the old value in the reply is turned back into a String with stringSerializer by
     * convertToString.
     */
    public String syncGetSet(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // The same stringSerializer is used for the outgoing value and for decoding the returned
        // old value.
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.GETSET.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            // Deserialization of the old value happens inside the try, so a failure there is
            // reported as FAIL.
            String retVal = convertToString(reply, syncNum);

            postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // The retry re-serializes from the original Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncGetSet(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCGETSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Writes the value with SETNX and returns true only when the reply integer is 1; under Redis
     * semantics that means the key was absent and has now been set, while an existing key gives 0
     * and hence false.
     */
    public Boolean syncSetNX(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Value is the single argument after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETNX.rawName, key, new byte[][]{value});
                }
            });

            // False here is a normal outcome, not a failure; only a short sync count or an
            // embedded error throws.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry repeats the same conditional write.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetNX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncSetNX: key through keySerializer, value through stringSerializer, true
     * only for a reply integer of 1.
     */
    public Boolean syncSetNX(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETNX.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            // Same 1-means-true mapping; the sync count is checked before the boolean is returned.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes key and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetNX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCSETNX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Sets value and a time-to-live in seconds together with SETEX; returns true when the reply
     * decodes to OK and the sync count is met. The timeout is converted by TimeoutUtils.toSeconds
     * before the start timestamp.
     */
    public Boolean syncSetEx(final byte[] key, final byte[] value, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        // Converted once per call; the retry converts again from the original timeout and unit.
        final long seconds = TimeoutUtils.toSeconds(timeout, unit);
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // SETEX order: seconds text first, then the value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETEX.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(seconds)), value});
                }
            });

            // Status reply, so the OK comparison decides the result.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes timeout and unit, not seconds.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetEx(key, value, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncSetEx: key through keySerializer, value through stringSerializer, seconds
     * as decimal text before the value; OK gives true.
     */
    public Boolean syncSetEx(final String key, final String value, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        final long seconds = TimeoutUtils.toSeconds(timeout, unit);
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Seconds are encoded inside doOp from the captured long.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SETEX.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(seconds)), rawValue});
                }
            });

            // Any status other than OK yields false, still subject to the sync-count check.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes and reconverts.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSetEx(key, value, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCSETEX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Millisecond counterpart of syncSetEx using PSETEX; TimeoutUtils.toMillis converts the
     * timeout, which is sent as text before the value. Returns true on an OK reply.
     */
    public Boolean syncPSetEx(final byte[] key, final byte[] value, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        // The millisecond count is what the server receives.
        final long millis = TimeoutUtils.toMillis(timeout, unit);
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Order: milliseconds text, then value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PSETEX.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(millis)), value});
                }
            });

            // OK (any case) gives true.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry converts the original timeout again.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPSetEx(key, value, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncPSetEx: key via keySerializer, value via stringSerializer, milliseconds
     * as text; OK gives true after the sync-count check.
     */
    public Boolean syncPSetEx(final String key, final String value, long timeout, TimeUnit unit, final int syncNum, final long syncTimeout) {
        final long millis = TimeoutUtils.toMillis(timeout, unit);
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.PSETEX.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(millis)), rawValue});
                }
            });

            // Same OK-to-boolean mapping as the other status commands.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Original Strings and timeout are passed back for the retry.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncPSetEx(key, value, timeout, unit, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCPSETEX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Decrements the stored integer by one with DECR and returns reply element 0, under Redis
     * semantics the value after the decrement. No value is reported to the monitor.
     */
    public Long syncDecr(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // DECR takes no argument besides the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DECR.rawName, key, new byte[0][]);
                }
            });

            // The new counter value comes back as element 0 and is returned once the sync count is
            // met.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // A retry after a redirect sends DECR again.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDecr(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncDecr: only the key is serialized, with keySerializer; returns the Long
     * from the reply.
     */
    public Long syncDecr(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DECR.rawName, rawKey, new byte[0][]);
                }
            });

            // Long taken from element 0 after exceptionFilter and the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDecr(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDECR.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Decrements by delta with DECRBY and returns the resulting Long. delta is sent as signed
     * decimal text, so a negative delta such as -3 (sent as "-3") raises the stored value.
     */
    public Long syncDecrBy(final byte[] key, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The delta text is the only argument after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DECRBY.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Returns the server's new value as a Long.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same delta after the redirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDecrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncDecrBy: key through keySerializer, delta as decimal text; returns the
     * Long from the reply.
     */
    public Long syncDecrBy(final String key, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.DECRBY.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Result is element 0 of the reply, returned after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key and resends delta.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncDecrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCDECRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Increments the stored integer by one with INCR and returns the Long from reply element 0,
     * under Redis semantics the value after the increment.
     */
    public Long syncIncr(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // No arguments beyond the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCR.rawName, key, new byte[0][]);
                }
            });

            // Sync count is checked before the new value is returned.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry sends INCR again after processRedirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncIncr(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncIncr: key through keySerializer; result is the Long in reply element 0.
     */
    public Long syncIncr(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCR.rawName, rawKey, new byte[0][]);
                }
            });

            // convertToLong requires element 0 to be a Long.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes the original String key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncIncr(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCR.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Increments by an integer delta with INCRBY and returns the resulting Long; delta is sent as
     * signed decimal text, e.g. 5 becomes "5".
     */
    public Long syncIncrBy(final byte[] key, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Delta text follows the key as the only argument.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCRBY.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Element 0 is the new value.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // The nested call resolves to this long overload because delta is a long.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncIncrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncIncrBy(long): key through keySerializer, delta as text, Long result.
     */
    public Long syncIncrBy(final String key, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCRBY.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Result returned only after the sync count reaches syncNum.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry keeps the long delta, so the same overload runs.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncIncrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Floating-point increment: sends INCRBYFLOAT with delta formatted by String.valueOf(double)
     * and returns the new value parsed as a Double. Metrics use the SYNCINCRBYFLOAT name, not
     * SYNCINCRBY.
     */
    public Double syncIncrBy(final byte[] key, final double delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // String.valueOf(double) always gives a decimal or scientific form, e.g. 0.5
                    // becomes "0.5" and 2 becomes "2.0".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCRBYFLOAT.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // The server's answer is text in element 0; convertToDouble decodes and parses it.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    // The recursive call binds to this double overload because delta is declared
                    // double.
                    return syncIncrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of the floating-point syncIncrBy: key via keySerializer, delta via
     * String.valueOf(double); returns the parsed Double.
     */
    public Double syncIncrBy(final String key, final double delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.INCRBYFLOAT.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // A reply that is not numeric text makes Double.valueOf throw, which is reported as
            // FAIL here.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry keeps the double delta and so the INCRBYFLOAT path.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncIncrBy(key, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Appends value to the stored string with APPEND and returns the Long from reply element 0,
     * under Redis semantics the string length after appending. The appended bytes are reported to
     * the monitor.
     */
    public Long syncAppend(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Value is the only argument.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.APPEND.rawName, key, new byte[][]{value});
                }
            });

            // Length comes back as element 0.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry appends the same bytes again after the redirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncAppend(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncAppend: key via keySerializer, value via stringSerializer; returns the
     * resulting length.
     */
    public Long syncAppend(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.APPEND.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            // Long result after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // The nested call re-serializes from the original Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncAppend(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCAPPEND.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Sets one hash field with HSET, field then value, and returns true only for a reply integer
     * of 1. Under Redis semantics HSET answers 1 for a newly created field and 0 when an existing
     * field was overwritten, so false does not mean the write failed.
     */
    public Boolean syncHSet(final byte[] key, final byte[] field, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Arguments after the key: field bytes, then value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HSET.rawName, key, new byte[][]{field, value});
                }
            });

            // Only the value is reported to the monitor; the field is not.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends field and value together.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHSet(key, field, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncHSet: key via keySerializer, while both field and value go through
     * stringSerializer; result is true only for a reply integer of 1.
     */
    public Boolean syncHSet(final String key, final String field, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // The field uses stringSerializer, not keySerializer.
        final byte[] rawHashKey = SerializationUtils.serialize(field, stringSerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HSET.rawName, rawKey, new byte[][]{rawHashKey, rawValue});
                }
            });

            // Same new-field-versus-overwrite distinction as the byte[] overload.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry re-serializes key, field and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHSet(key, field, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCHSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Sets a hash field only if it does not exist, via HSETNX; true only when the reply integer is
     * 1, which under Redis semantics means the field was created, while an existing field gives 0
     * and false.
     */
    public Boolean syncHSetNX(final byte[] key, final byte[] field, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Field bytes then value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HSETNX.rawName, key, new byte[][]{field, value});
                }
            });

            // False is a normal outcome for an existing field.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry repeats the conditional write.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHSetNX(key, field, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncHSetNX: key via keySerializer, field and value via stringSerializer,
     * boolean from the reply integer.
     */
    public Boolean syncHSetNX(final String key, final String field, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawHashKey = SerializationUtils.serialize(field, stringSerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HSETNX.rawName, rawKey, new byte[][]{rawHashKey, rawValue});
                }
            });

            // 1 gives true, anything else false, after the sync count is checked.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call serializes again from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHSetNX(key, field, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCHSETNX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Sets several hash fields at once with HMSET. A null or empty map returns true at once: no
     * request is sent, no sync count is checked and no metric is recorded. Otherwise an OK reply
     * gives true.
     */
    public Boolean syncHMSet(final byte[] key, final Map<byte[], byte[]> hashes, final int syncNum, final long syncTimeout) {
        // Checked before the start timestamp, so the shortcut costs nothing and leaves no trace in
        // the monitor.
        if (hashes == null || hashes.isEmpty()) {
            return true;
        }
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // mapToArray flattens the map into field, value pairs inside doOp, when the
                    // operation runs.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HMSET.rawName, key, mapToArray(hashes));
                }
            });

            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, hashes.values().toArray(new byte[hashes.size()][]));
            return retVal;
        } catch (RuntimeException ex) {
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    // Retry passes the same map, which is flattened again in the nested call.
                    return syncHMSet(key, hashes, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, hashes.values().toArray(new byte[hashes.size()][]));
            } else {
                postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, hashes.values().toArray(new byte[hashes.size()][]));
            }
            throw ex;
        }
    }


    /**
     * String form of syncHMSet: after the same null/empty shortcut returning true, every field and
     * value is serialized with stringSerializer into a byte[]-keyed map, which is then sent with
     * HMSET; an OK reply gives true.
     */
    public Boolean syncHMSet(final String key, Map<String, String> hashes, final int syncNum, final long syncTimeout) {
        if (hashes == null || hashes.isEmpty()) {
            return true;
        }
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // byte[] keys compare by identity in a HashMap, so each serialized field becomes its own
        // entry even if two fields serialized to equal bytes.
        final Map<byte[], byte[]> rawHashes = new HashMap<byte[], byte[]>(hashes.size());
        // Both the field and the value of each entry use stringSerializer; only the hash key
        // itself uses keySerializer.
        for (Map.Entry<String, String> entry : hashes.entrySet()) {
            rawHashes.put(SerializationUtils.serialize(entry.getKey(), stringSerializer),
                    SerializationUtils.serialize(entry.getValue(), stringSerializer));
        }

        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // doOp captures rawHashes, not the caller's String map.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HMSET.rawName, rawKey, mapToArray(rawHashes));
                }
            });

            Boolean retVal = convertOKToBoolean(reply, syncNum);

            // Serialized values are what the monitor sees.
            postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, rawHashes.values().toArray(new byte[rawHashes.size()][]));
            return retVal;
        } catch (RuntimeException ex) {
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    // The original String map is passed back, so rawHashes is rebuilt in the
                    // nested call.
                    return syncHMSet(key, hashes, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, rawHashes.values().toArray(new byte[rawHashes.size()][]));
            } else {
                postProcessOperation(JimCommand.SYNCHMSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, rawHashes.values().toArray(new byte[rawHashes.size()][]));
            }
            throw ex;
        }
    }


    /**
     * Adds an integer delta to one hash field with HINCRBY and returns the resulting Long.
     * Arguments after the key are the field and the delta as signed decimal text.
     */
    public Long syncHIncrBy(final byte[] key, final byte[] field, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Order: field bytes, then delta text, e.g. -2 becomes "-2".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HINCRBY.rawName, key,
                            new byte[][]{field, SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // New field value as a Long.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends field and delta.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHIncrBy(key, field, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncHIncrBy(long): key via keySerializer, field via stringSerializer, delta
     * as text; returns the new Long value.
     */
    public Long syncHIncrBy(final String key, final String field, final long delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawHashKey = SerializationUtils.serialize(field, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HINCRBY.rawName, rawKey,
                            new byte[][]{rawHashKey, SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Long result after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes key and field.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHIncrBy(key, field, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Floating-point hash increment using HINCRBYFLOAT; the delta is formatted with
     * String.valueOf(double) and the reply text is parsed into a Double. Metrics use
     * SYNCHINCRBYFLOAT.
     */
    public Double syncHIncrBy(final byte[] key, final byte[] field, final double delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Field bytes, then the delta text, e.g. 1.5 becomes "1.5".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HINCRBYFLOAT.rawName, key,
                            new byte[][]{field, SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Parsed from the text in element 0.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    // The double delta keeps the retry on this overload.
                    return syncHIncrBy(key, field, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of the floating-point syncHIncrBy: key via keySerializer, field via
     * stringSerializer, Double result parsed from the reply text.
     */
    public Double syncHIncrBy(final String key, final String field, final double delta, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawHashKey = SerializationUtils.serialize(field, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HINCRBYFLOAT.rawName, rawKey,
                            new byte[][]{rawHashKey, SafeEncoder.encode(String.valueOf(delta))});
                }
            });

            // Non-numeric reply text throws NumberFormatException from Double.valueOf and is
            // reported as FAIL.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry stays on the double overload.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHIncrBy(key, field, delta, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHINCRBYFLOAT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Removes the given fields from a hash with HDEL and returns the Long from reply element 0,
     * under Redis semantics how many fields were actually removed. The varargs array is sent as
     * the argument list as-is; the monitor receives no values.
     */
    public Long syncHDel(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... fields) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // fields becomes the whole argument list after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HDEL.rawName, key, fields);
                }
            });

            // The count may be lower than fields.length when some fields were absent.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry passes the same fields array.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHDel(key, syncNum, syncTimeout, fields);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncHDel: key via keySerializer, each field via stringSerializer into a
     * byte[][]; returns the removal count.
     */
    public Long syncHDel(final String key, final int syncNum, final long syncTimeout, final String... fields) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // Serialized as an array in one call, keeping the caller's field order.
        final byte[][] rawHashKeys = SerializationUtils.serialize(fields, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.HDEL.rawName, rawKey, rawHashKeys);
                }
            });

            // Count returned after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes key and fields.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncHDel(key, syncNum, syncTimeout, fields);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCHDEL.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Appends the values to the tail of a list with RPUSH and returns the Long from reply element
     * 0, under Redis semantics the list length afterwards. All pushed values are reported to the
     * monitor.
     */
    public Long syncRPush(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... values) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The varargs array is sent as the argument list in caller order.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPUSH.rawName, key, values);
                }
            });

            // Length after the push.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, values);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry pushes the same values again after the redirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPush(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, values);
            } else {
                postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, values);
            }
            throw ex;
        }
    }


    /**
     * String form of syncRPush: key via keySerializer, each value via stringSerializer; returns
     * the resulting length.
     */
    public Long syncRPush(final String key, final int syncNum, final long syncTimeout, final String... values) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // Values are serialized as one array in caller order.
        final byte[][] rawValues = SerializationUtils.serialize(values, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPUSH.rawName, rawKey, rawValues);
                }
            });

            Long retVal = convertToLong(reply, syncNum);

            // The serialized values go to the monitor.
            postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, rawValues);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the String array.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPush(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, rawValues);
            } else {
                postProcessOperation(JimCommand.SYNCRPUSH.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, rawValues);
            }
            throw ex;
        }
    }


    /**
     * Appends one value with RPUSHX and returns the Long from the reply; under Redis semantics
     * nothing is pushed when the key does not exist, and the reply is then 0.
     */
    public Long syncRPushX(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // A single value follows the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPUSHX.rawName, key, new byte[][]{value});
                }
            });

            // 0 is returned normally, not as an error.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPushX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncRPushX: key via keySerializer, value via stringSerializer; returns the
     * list length reported by the server.
     */
    public Long syncRPushX(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPUSHX.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            // Long from element 0 after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPushX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCRPUSHX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Prepends the values to the head of a list with LPUSH and returns the Long from reply element
     * 0, under Redis semantics the list length afterwards. All values are reported to the monitor.
     */
    public Long syncLPush(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... values) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Values are sent in caller order; under Redis semantics each is pushed to the
                    // head in turn, so the last one ends up first.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPUSH.rawName, key, values);
                }
            });

            // Length after the push.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, values);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry repeats the whole push.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPush(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, values);
            } else {
                postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, values);
            }
            throw ex;
        }
    }


    /**
     * String form of syncLPush: key via keySerializer, values via stringSerializer; returns the
     * resulting length.
     */
    public Long syncLPush(final String key, final int syncNum, final long syncTimeout, final String... values) {
        final long startTime = getStartTimeStamp();

        // Values are serialized before the key; the order has no effect because neither depends on
        // the other.
        final byte[][] rawValues = SerializationUtils.serialize(values, stringSerializer);
        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPUSH.rawName, rawKey, rawValues);
                }
            });

            Long retVal = convertToLong(reply, syncNum);

            // The monitor receives the serialized values.
            postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, rawValues);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes both.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPush(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, rawValues);
            } else {
                postProcessOperation(JimCommand.SYNCLPUSH.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, rawValues);
            }
            throw ex;
        }
    }


    /**
     * Prepends one value with LPUSHX; under Redis semantics nothing happens when the key does not
     * exist and the reply is 0. Returns the Long from the reply.
     */
    public Long syncLPushX(final byte[] key, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Single value after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPUSHX.rawName, key, new byte[][]{value});
                }
            });

            // 0 comes back as a normal result.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPushX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncLPushX: key via keySerializer, value via stringSerializer; returns the
     * reported length.
     */
    public Long syncLPushX(final String key, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPUSHX.rawName, rawKey, new byte[][]{rawValue});
                }
            });

            // Long from element 0 after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPushX(key, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCLPUSHX.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Inserts value next to pivot with LINSERT and returns the Long from the reply. Under Redis
     * semantics that is the new list length, -1 when pivot is not found, or 0 when the key is
     * missing; none of these throws here.
     */
    public Long syncLInsert(final byte[] key, final ListCommands.Position where, final byte[] pivot, final byte[] value,
                            final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Arguments after the key: the Position constant's name as text, then pivot,
                    // then value.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LINSERT.rawName, key,
                            new byte[][]{SafeEncoder.encode(where.name()), pivot, value});
                }
            });

            // Negative and zero results pass through unchanged.
            Long retVal = convertToLong(reply, syncNum);

            // Only the inserted value is reported; the pivot is not.
            postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same position, pivot and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLInsert(key, where, pivot, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncLInsert: key via keySerializer, pivot and value via stringSerializer,
     * position sent as its enum name; returns the Long from the reply.
     */
    public Long syncLInsert(final String key, final ListCommands.Position where, final String pivot, final String value,
                            final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // Pivot uses the same stringSerializer as the value, so it matches list elements written
        // through this client's String methods.
        final byte[] rawPivot = SerializationUtils.serialize(pivot, stringSerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LINSERT.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(where.name()), rawPivot, rawValue});
                }
            });

            // Long from element 0 after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes key, pivot and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLInsert(key, where, pivot, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCLINSERT.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Trims a list to the index range begin..end with LTRIM and returns true on an OK reply. Both
     * indices are sent as signed decimal text, so negative indices such as -1 travel as "-1".
     */
    public Boolean syncLTrim(final byte[] key, final long begin, final long end, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // begin comes before end in the argument list.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LTRIM.rawName,
                            key, new byte[][]{SafeEncoder.encode(String.valueOf(begin)), SafeEncoder.encode(String.valueOf(end))});
                }
            });

            // Status reply, so OK decides the result.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            // No values are reported, only the start time.
            postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same range.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLTrim(key, begin, end, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncLTrim: only the key is serialized, with keySerializer; indices go as
     * decimal text; OK gives true.
     */
    public Boolean syncLTrim(final String key, final long begin, final long end, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LTRIM.rawName,
                            rawKey, new byte[][]{SafeEncoder.encode(String.valueOf(begin)), SafeEncoder.encode(String.valueOf(end))});
                }
            });

            // Same OK mapping, subject to the sync-count check.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLTrim(key, begin, end, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLTRIM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Replaces the list element at index with LSET and returns true on an OK reply; the index is
     * sent as signed decimal text before the value.
     */
    public Boolean syncLSet(final byte[] key, final long index, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Order: index text, then value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LSET.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(index)), value});
                }
            });

            // Status reply; OK gives true.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends index and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLSet(key, index, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncLSet: key via keySerializer, value via stringSerializer, index as text;
     * OK gives true.
     */
    public Boolean syncLSet(final String key, final long index, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LSET.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(index)), rawValue});
                }
            });

            // Boolean only after the sync count reaches syncNum.
            Boolean retVal = convertOKToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLSet(key, index, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCLSET.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Removes occurrences of value from a list with LREM and returns the Long from the reply,
     * under Redis semantics the number removed. count is sent first as signed text; unlike the
     * push commands, the value is not reported to the monitor.
     */
    public Long syncLRem(final byte[] key, final long count, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Order: count text, then value bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LREM.rawName,
                            key, new byte[][]{SafeEncoder.encode(String.valueOf(count)), value});
                }
            });

            // Number of removed elements as a Long.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends count and value.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLRem(key, count, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncLRem: key via keySerializer, value via stringSerializer so it matches
     * elements stored through the String methods; returns the removed count.
     */
    public Long syncLRem(final String key, final long count, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LREM.rawName,
                            rawKey, new byte[][]{SafeEncoder.encode(String.valueOf(count)), rawValue});
                }
            });

            // Long after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLRem(key, count, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Pops from the head of a list with LPOP and returns the element's raw bytes from reply
     * element 0. Nothing is reported to the monitor besides the start time.
     */
    public byte[] syncLPop(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // LPOP takes no argument after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPOP.rawName, key, new byte[0][]);
                }
            });

            // convertToByte returns element 0 untouched.
            byte[] retVal = convertToByte(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // A retry after a redirect pops again.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncLPop: key via keySerializer; the popped bytes are deserialized with
     * stringSerializer before being returned.
     */
    public String syncLPop(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.LPOP.rawName, rawKey, new byte[0][]);
                }
            });

            // Deserialization happens before the sync-count check, inside convertToString.
            String retVal = convertToString(reply, syncNum);

            postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncLPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCLPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Pops from the tail of a list with RPOP and returns the raw bytes in reply element 0.
     */
    public byte[] syncRPop(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // No arguments beyond the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPOP.rawName, key, new byte[0][]);
                }
            });

            // Element 0 is returned as raw bytes.
            byte[] retVal = convertToByte(reply, syncNum);

            postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry pops again after the redirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncRPop: key via keySerializer; the result is deserialized with
     * stringSerializer.
     */
    public String syncRPop(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.RPOP.rawName, rawKey, new byte[0][]);
                }
            });

            // Decoded through stringSerializer, matching values written with the String methods.
            String retVal = convertToString(reply, syncNum);

            postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncRPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCRPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Adds members to a set with SADD and returns the Long from the reply, under Redis semantics
     * how many were newly added. All given members are reported to the monitor.
     */
    public Long syncSAdd(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... values) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The varargs array is the argument list after the key.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SADD.rawName, key, values);
                }
            });

            // May be lower than values.length when some members already existed.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, values);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same members.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSAdd(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, values);
            } else {
                postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, values);
            }
            throw ex;
        }
    }


    /**
     * String form of syncSAdd: key via keySerializer, members via stringSerializer; returns the
     * count of newly added members.
     */
    public Long syncSAdd(final String key, final int syncNum, final long syncTimeout, final String... values) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        // Serialized as one array in caller order.
        final byte[][] rawValue = SerializationUtils.serialize(values, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SADD.rawName, rawKey, rawValue);
                }
            });

            // Long after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, rawValue);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the String array.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSAdd(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, rawValue);
            } else {
                postProcessOperation(JimCommand.SYNCSADD.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, rawValue);
            }
            throw ex;
        }
    }


    /**
     * Removes members from a set with SREM and returns the Long from the reply, under Redis
     * semantics how many were actually removed. Unlike syncSAdd, no member bytes are reported to
     * the monitor.
     */
    public Long syncSRem(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... values) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Members follow the key as the argument list.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SREM.rawName, key, values);
                }
            });

            // Count of removed members.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same members.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSRem(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncSRem: key via keySerializer, members via stringSerializer; returns the
     * removed count.
     */
    public Long syncSRem(final String key, final int syncNum, final long syncTimeout, final String... values) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[][] rawValue = SerializationUtils.serialize(values, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SREM.rawName, rawKey, rawValue);
                }
            });

            // Long from element 0 after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes key and members.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSRem(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCSREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Removes and returns a random set member with SPOP as raw bytes from reply element 0.
     */
    public byte[] syncSPop(final byte[] key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // SPOP is sent with no count argument.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SPOP.rawName, key, new byte[0][]);
                }
            });

            // The member's bytes are returned unchanged.
            byte[] retVal = convertToByte(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // A retry pops again after the redirect.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncSPop: key via keySerializer, result deserialized with stringSerializer.
     */
    public String syncSPop(final String key, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.SPOP.rawName, rawKey, new byte[0][]);
                }
            });

            // Decoded before the sync-count check.
            String retVal = convertToString(reply, syncNum);

            postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncSPop(key, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCSPOP.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Adds or updates one sorted-set member with ZADD and returns true only for a reply integer of
     * 1. Under Redis semantics that means a new member; updating the score of an existing member
     * answers 0 and thus false.
     */
    public Boolean syncZAdd(final byte[] key, double score, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Score first, as String.valueOf(double) text, e.g. 2 becomes "2.0", then the
                    // member bytes.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZADD.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(score)), value});
                }
            });

            // False is the normal result for a score update.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{value});
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same score and member.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZAdd(key, score, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{value});
            } else {
                postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{value});
            }
            throw ex;
        }
    }


    /**
     * String form of syncZAdd: key via keySerializer, member via stringSerializer, score as
     * String.valueOf(double) text; true only for a reply integer of 1.
     */
    public Boolean syncZAdd(final String key, double score, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZADD.rawName, rawKey,
                            new byte[][]{SafeEncoder.encode(String.valueOf(score)), rawValue});
                }
            });

            // Same new-member-versus-update mapping as the byte[] overload.
            Boolean retVal = convertIntegerToBoolean(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime, new byte[][]{rawValue});
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZAdd(key, score, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime, new byte[][]{rawValue});
            } else {
                postProcessOperation(JimCommand.SYNCZADD.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime, new byte[][]{rawValue});
            }
            throw ex;
        }
    }


    /**
     * Removes members from a sorted set with ZREM and returns the Long from the reply, under Redis
     * semantics how many were removed; nothing but the start time is reported.
     */
    public Long syncZRem(final byte[] key, final int syncNum, final long syncTimeout, final byte[]... values) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // The members array is the whole argument list.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREM.rawName, key, values);
                }
            });

            // Count of removed members.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same members.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRem(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncZRem: key via keySerializer, members via stringSerializer; returns the
     * removed count.
     */
    public Long syncZRem(final String key, final int syncNum, final long syncTimeout, final String... values) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[][] rawValues = SerializationUtils.serialize(values, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREM.rawName, rawKey, rawValues);
                }
            });

            // Long after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the String array.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRem(key, syncNum, syncTimeout, values);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREM.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Adds increment to a member's score with ZINCRBY and returns the new score parsed as a
     * Double. The increment is sent as String.valueOf(double) text before the member.
     */
    public Double syncZIncrBy(final byte[] key, double increment, final byte[] value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // Order: increment text, then member bytes, e.g. 0.5 becomes "0.5".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZINCRBY.rawName,
                            key, new byte[][]{SafeEncoder.encode(String.valueOf(increment)), value});
                }
            });

            // The score comes back as text in element 0 and is parsed by convertToDouble.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends increment and member.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZIncrBy(key, increment, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncZIncrBy: key via keySerializer, member via stringSerializer; returns the
     * parsed Double score.
     */
    public Double syncZIncrBy(final String key, double increment, final String value, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        final byte[] rawValue = SerializationUtils.serialize(value, stringSerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZINCRBY.rawName,
                            rawKey, new byte[][]{SafeEncoder.encode(String.valueOf(increment)), rawValue});
                }
            });

            // Parsing failure surfaces as NumberFormatException and is reported as FAIL.
            Double retVal = convertToDouble(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes from the Strings.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZIncrBy(key, increment, value, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZINCRBY.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Removes sorted-set members by rank range with ZREMRANGEBYRANK and returns the Long from the
     * reply, under Redis semantics how many were removed. begin and end go as signed decimal text;
     * the metric name is SYNCZREMRANGEBYRANK.
     */
    public Long syncZRemRange(final byte[] key, final long begin, final long end, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // begin before end; negative ranks such as -1 are sent as "-1".
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREMRANGEBYRANK.rawName,
                            key, new byte[][]{SafeEncoder.encode(String.valueOf(begin)), SafeEncoder.encode(String.valueOf(end))});
                }
            });

            // Count of removed members.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same rank range.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRemRange(key, begin, end, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncZRemRange: only the key is serialized, with keySerializer; returns the
     * removed count.
     */
    public Long syncZRemRange(final String key, final long begin, final long end, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREMRANGEBYRANK.rawName,
                            rawKey, new byte[][]{SafeEncoder.encode(String.valueOf(begin)), SafeEncoder.encode(String.valueOf(end))});
                }
            });

            // Long after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRemRange(key, begin, end, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYRANK.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Removes sorted-set members whose score lies between min and max with ZREMRANGEBYSCORE and
     * returns the Long from the reply. Both bounds are formatted with String.valueOf(double), e.g.
     * 1.5 becomes "1.5".
     */
    public Long syncZRemRangeByScore(final byte[] key, double min, double max, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        try {
            List<Object> reply = getExecutor(new byte[][]{key}).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    // min comes before max.
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREMRANGEBYSCORE.rawName, key,
                            new byte[][]{SafeEncoder.encode(String.valueOf(min)), SafeEncoder.encode(String.valueOf(max))});
                }
            });

            // Count of removed members.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Retry resends the same bounds.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRemRangeByScore(key, min, max, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * String form of syncZRemRangeByScore: key via keySerializer, bounds via
     * String.valueOf(double); returns the removed count.
     */
    public Long syncZRemRangeByScore(final String key, double min, double max, final int syncNum, final long syncTimeout) {
        final long startTime = getStartTimeStamp();

        final byte[] rawKey = SerializationUtils.serialize(key, keySerializer);
        try {
            List<Object> reply = getExecutor(key).executeWrite(connectionFactory, new Operation<List<Object>>() {
                public List<Object> doOp(Connection conn) {
                    return conn.syncEx(syncNum, syncTimeout, JimCommand.ZREMRANGEBYSCORE.rawName,
                            rawKey, new byte[][]{SafeEncoder.encode(String.valueOf(min)), SafeEncoder.encode(String.valueOf(max))});
                }
            });

            // Long after the sync-count check.
            Long retVal = convertToLong(reply, syncNum);

            postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.SUCCESS,
                    startTime);
            return retVal;
        } catch (RuntimeException ex) {
            // Nested call re-serializes the key.
            if (ex instanceof SlotsMovedException && !isAtSlotsMovedException()) {
                try {
                    atSlotsMovedException.set(true);
                    processRedirect();
                    return syncZRemRangeByScore(key, min, max, syncNum, syncTimeout);
                } finally {
                    atSlotsMovedException.set(false);
                }
            }

            if (ex instanceof ConnectionTimeoutException) {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.TIMEOUT,
                        startTime);
            } else {
                postProcessOperation(JimCommand.SYNCZREMRANGEBYSCORE.lowerName, MonitorPostProcessor.OperationResultType.FAIL,
                        startTime);
            }
            throw ex;
        }
    }


    /**
     * Fails the call when the reply reports fewer syncs than requested; a count equal to or above
     * syncNum passes. With syncNum 2, a reported 3 returns normally while 1 throws
     * SyncReplFailException, which carries the whole SyncResult so the command's own result is
     * still reachable from the exception.
     */
    protected void checkSyncNumber(SyncResult<?> reply, int syncNum) {
        if (reply.getSyncNumber() < syncNum) {
            throw new SyncReplFailException("Sync number[" + reply.getSyncNumber()
                    + "] is not equal to the expectations[" + syncNum + "]!",
                    reply);
        }
    }


    /**
     * Converts a status reply. Every converter reads the same layout: element 0 is the command's
     * result, element 1 a Long sync count. Here element 0 must be byte[]; it is decoded with
     * SafeEncoder and compared to OK ignoring case, so any other status gives false, which is
     * still returned once the sync count is sufficient.
     */
    protected Boolean convertOKToBoolean(List<Object> reply, int syncNum) {
        // Must come first: an exception object stored in element 0 would otherwise fail the byte[]
        // cast with ClassCastException instead of being rethrown with its own type.
        exceptionFilter(reply);
        Boolean op = "OK".equalsIgnoreCase(SafeEncoder.encode((byte[]) reply.get(0)));
        // intValue narrows the Long count to int before the comparison with syncNum.
        int num = ((Long) reply.get(1)).intValue();
        SyncResult<Boolean> syncResult = new SyncResult<Boolean>(op, num);

        // Throws before anything is returned when the count is short.
        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * Converts an integer reply to a boolean that is true only when the value equals 1: 1 gives
     * true, while 0 and any other value such as 2 give false. Element 0 must be a Long after
     * exceptionFilter.
     */
    protected Boolean convertIntegerToBoolean(List<Object> reply, int syncNum) {
        exceptionFilter(reply);

        // Compared after narrowing with intValue.
        Boolean op = 1 == ((Long) reply.get(0)).intValue();
        int num = ((Long) reply.get(1)).intValue();
        SyncResult<Boolean> syncResult = new SyncResult<Boolean>(op, num);

        // A short sync count throws even when the boolean would be true.
        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * Returns reply element 0 cast to Long, unchanged, after the embedded-exception filter and the
     * sync-count check.
     */
    protected Long convertToLong(List<Object> reply, int syncNum) {
        exceptionFilter(reply);

        Long op = (Long) reply.get(0);
        int num = ((Long) reply.get(1)).intValue();
        SyncResult<Long> syncResult = new SyncResult<Long>(op, num);

        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * The server reports floating-point results as text, so element 0 is decoded to a String and
     * parsed with Double.valueOf, e.g. the bytes of "10.5" give 10.5. Text that is not a number
     * makes Double.valueOf throw NumberFormatException before the sync count is checked.
     */
    protected Double convertToDouble(List<Object> reply, int syncNum) {
        exceptionFilter(reply);

        String rs = SafeEncoder.encode((byte[]) reply.get(0));
        Double op = Double.valueOf(rs);
        // Sync count taken from element 1 as in every converter.
        int num = ((Long) reply.get(1)).intValue();
        SyncResult<Double> syncResult = new SyncResult<Double>(op, num);

        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * Returns the raw bytes in element 0 exactly as the server sent them, for pops and GETSET,
     * after the usual filter and sync-count check.
     */
    protected byte[] convertToByte(List<Object> reply, int syncNum) {
        exceptionFilter(reply);

        // No copy or decoding; the caller receives the reply's own array.
        byte[] op = (byte[]) reply.get(0);
        int num = ((Long) reply.get(1)).intValue();
        SyncResult<byte[]> syncResult = new SyncResult<byte[]>(op, num);

        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * Like convertToByte but passes the bytes through stringSerializer, so String overloads get
     * back the same representation they write.
     */
    protected String convertToString(List<Object> reply, int syncNum) {
        exceptionFilter(reply);

        byte[] op = (byte[]) reply.get(0);
        int num = ((Long) reply.get(1)).intValue();
        // Deserialization runs before checkSyncNumber, so a decoding error surfaces ahead of any
        // SyncReplFailException.
        SyncResult<String> syncResult = new SyncResult<String>(
                SerializationUtils.deserialize(op, stringSerializer), num);

        checkSyncNumber(syncResult, syncNum);

        return syncResult.getOpResult();
    }


    /**
     * Flattens map entries into field, value, field, value in the map's iteration order; {f1=v1,
     * f2=v2} iterated in that order gives [f1, v1, f2, v2]. An empty map yields an empty array,
     * although syncHMSet returns early before calling this with one.
     */
    protected byte[][] mapToArray(Map<byte[], byte[]> hash) {
        List<byte[]> ret = new ArrayList<byte[]>();
        for (Map.Entry<byte[], byte[]> entry : hash.entrySet()) {
            ret.add(entry.getKey());
            ret.add(entry.getValue());
        }
        // Sized from the list, which holds exactly two entries per map entry.
        return ret.toArray(new byte[ret.size()][]);
    }

    /**
     * Turns an exception object that the connection placed in reply element 0 into a thrown
     * exception. A message of exactly MOVED is rewrapped as SlotsMovedException, keeping the
     * original as cause, so the command methods' redirect branch fires; any other exception is
     * rethrown unchanged. A null or empty reply, or a normal first element, passes without effect.
     */
    protected void exceptionFilter(List<Object> reply) throws RuntimeException {
        if (reply != null && reply.size() >= 1
                && reply.get(0) instanceof RuntimeException) {
            final RuntimeException e = (RuntimeException) reply.get(0);
            // Exact, case-sensitive comparison of the whole message; a message with anything
            // beyond MOVED is rethrown as is and does not trigger a redirect.
            if ("MOVED".equals(e.getMessage()))
                throw new SlotsMovedException(e.getMessage(), e);
            throw e;
        }
    }

}
