package com.jd.jim.cli;

import com.jd.jim.cli.driver.spi.ConnectionFactory;
import com.jd.jim.cli.driver.util.SafeEncoder;
import com.jd.jim.cli.monitor.MonitorPostProcessor;
import com.jd.jim.cli.serializer.Serializer;
import com.jd.jim.cli.serializer.StringSerializer;

/**
 * What every client shares: the connection factory, the serializers, routing by key, the
 * redirect after a MOVED reply and the monitoring of each call.
 */
abstract class AbstractClient {

    protected final ConnectionFactory connectionFactory;

    /**
     * Keys are always UTF-8 strings.
     */
    protected final Serializer<String> keySerializer = new StringSerializer();

    protected final Serializer<String> stringSerializer;

    protected final Serializer<Object> objSerializer;

    /**
     * Set while a call retries after a MOVED reply, so the retry is not redirected again.
     */
    protected final ThreadLocal<Boolean> atSlotsMovedException = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private final MonitorPostProcessor monitorPostProcessor = new MonitorPostProcessor();

    protected AbstractClient(final ConnectionFactory connectionFactory,
                             final Serializer<String> stringSerializer,
                             final Serializer<Object> objSerializer) {
        this.connectionFactory = connectionFactory;
        this.stringSerializer = stringSerializer;
        this.objSerializer = objSerializer;
    }

    protected boolean isAtSlotsMovedException() {
        return atSlotsMovedException.get();
    }

    protected long getStartTimeStamp() {
        return System.currentTimeMillis();
    }

    protected void postProcessOperation(String operation, MonitorPostProcessor.OperationResultType resultType,
                                        long startTime, byte[]... values) {
        monitorPostProcessor.postProcess(operation, resultType, startTime, values);
    }

    /**
     * Reloads the slot map, so the next call for a moved slot goes to its new node.
     */
    protected void processRedirect() {
        connectionFactory.refresh();
    }

    /**
     * Routes by the first key.
     */
    protected Executor getExecutor(byte[][] keys) {
        return new Executor(keys[0]);
    }

    /**
     * Routes by the key's own text as UTF-8, whatever the key serializer makes of it.
     */
    protected Executor getExecutor(String key) {
        return new Executor(SafeEncoder.encode(key));
    }

    /**
     * Runs operations on a connection to the node that serves one key.
     */
    protected static class Executor {

        private final byte[] routingKey;

        Executor(byte[] routingKey) {
            this.routingKey = routingKey;
        }

        public <T> T executeWrite(ConnectionFactory connectionFactory, Operation<T> operation) {
            return operation.doOp(connectionFactory.getConnection(routingKey));
        }
    }
}
