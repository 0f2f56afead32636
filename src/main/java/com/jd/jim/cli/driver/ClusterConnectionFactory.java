package com.jd.jim.cli.driver;

import com.jd.jim.cli.driver.exception.ConnectionTimeoutException;
import com.jd.jim.cli.driver.spi.Connection;
import com.jd.jim.cli.driver.spi.ConnectionFactory;
import com.jd.jim.cli.driver.util.SafeEncoder;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.RedisProtocol;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.providers.ClusterConnectionProvider;
import redis.clients.jedis.util.JedisClusterCRC16;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Connections to a Redis cluster, found from one of its nodes. Each key is routed by its slot to
 * the master that serves it, and each call borrows a pooled connection and gives it back.
 */
public class ClusterConnectionFactory implements ConnectionFactory {

    private final ClusterConnectionProvider provider;

    /**
     * Reads the slot map from the node at host and port. A reply that takes longer than
     * socketTimeout ms fails with ConnectionTimeoutException.
     */
    public ClusterConnectionFactory(String host, int port, int socketTimeout) {
        // RESP2, so every reply is bytes, a Long or an error, as the converters expect.
        provider = new ClusterConnectionProvider(Collections.singleton(new HostAndPort(host, port)),
                DefaultJedisClientConfig.builder().socketTimeoutMillis(socketTimeout)
                        .protocol(RedisProtocol.RESP2).build());
    }

    public Connection getConnection(final byte[] routingKey) {
        final int slot = JedisClusterCRC16.getSlot(routingKey);
        return new Connection() {
            public List<Object> syncEx(int syncNum, long syncTimeout, final byte[] command, byte[] key, byte[][] args) {
                byte[][] commandArgs = new byte[args.length + 1][];
                commandArgs[0] = key;
                System.arraycopy(args, 0, commandArgs, 1, args.length);
                redis.clients.jedis.Connection conn = provider.getConnectionFromSlot(slot);
                try {
                    Object reply;
                    try {
                        conn.sendCommand(new ProtocolCommand() {
                            public byte[] getRaw() {
                                return command;
                            }
                        }, commandArgs);
                        reply = conn.getOne();
                    } catch (JedisMovedDataException e) {
                        reply = new RuntimeException("MOVED", e);
                    } catch (JedisDataException e) {
                        // Any other error reply, for example WRONGTYPE, as it came.
                        reply = e;
                    }
                    conn.sendCommand(Protocol.Command.WAIT, SafeEncoder.encode(String.valueOf(syncNum)),
                            SafeEncoder.encode(String.valueOf(syncTimeout)));
                    return Arrays.asList(reply, conn.getOne());
                } catch (JedisConnectionException e) {
                    if (e.getCause() instanceof SocketTimeoutException) {
                        throw new ConnectionTimeoutException(e.getMessage(), e);
                    }
                    throw e;
                } finally {
                    conn.close();
                }
            }
        };
    }

    public void refresh() {
        provider.renewSlotCache();
    }
}
