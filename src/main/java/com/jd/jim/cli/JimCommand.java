package com.jd.jim.cli;

import com.jd.jim.cli.driver.util.SafeEncoder;

import java.util.Locale;

/**
 * The commands this client sends, and the names its calls are monitored under.
 */
public enum JimCommand {
    APPEND, DECR, DECRBY, DEL, EXPIRE, EXPIREAT, GETSET, HDEL, HINCRBY, HINCRBYFLOAT, HMSET, HSET, HSETNX,
    INCR, INCRBY, INCRBYFLOAT, LINSERT, LPOP, LPUSH, LPUSHX, LREM, LSET, LTRIM, PEXPIRE, PEXPIREAT, PSETEX,
    RPOP, RPUSH, RPUSHX, SADD, SET, SETEX, SETNX, SETRANGE, SPOP, SREM, ZADD, ZINCRBY, ZREM, ZREMRANGEBYRANK,
    ZREMRANGEBYSCORE,
    SYNCAPPEND, SYNCDECR, SYNCDECRBY, SYNCDEL, SYNCEXPIRE, SYNCEXPIREAT, SYNCGETSET, SYNCHDEL, SYNCHINCRBY,
    SYNCHINCRBYFLOAT, SYNCHMSET, SYNCHSET, SYNCHSETNX, SYNCINCR, SYNCINCRBY, SYNCINCRBYFLOAT, SYNCLINSERT,
    SYNCLPOP, SYNCLPUSH, SYNCLPUSHX, SYNCLREM, SYNCLSET, SYNCLTRIM, SYNCPEXPIRE, SYNCPEXPIREAT, SYNCPSETEX,
    SYNCRPOP, SYNCRPUSH, SYNCRPUSHX, SYNCSADD, SYNCSET, SYNCSETEX, SYNCSETNX, SYNCSETRANGE, SYNCSPOP,
    SYNCSREM, SYNCZADD, SYNCZINCRBY, SYNCZREM, SYNCZREMRANGEBYRANK, SYNCZREMRANGEBYSCORE;

    /**
     * The command's name as sent, for example SET.
     */
    public final byte[] rawName;

    /**
     * The lower-case name, for example syncset, which monitoring records.
     */
    public final String lowerName;

    JimCommand() {
        rawName = SafeEncoder.encode(name());
        lowerName = name().toLowerCase(Locale.ENGLISH);
    }
}
