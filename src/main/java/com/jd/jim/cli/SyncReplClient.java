package com.jd.jim.cli;

import com.jd.jim.cli.driver.spi.ConnectionFactory;
import com.jd.jim.cli.serializer.Serializer;

/**
 * The client that callers build: every sync-replicated write command, on the given factory.
 */
public class SyncReplClient extends AbstractSyncReplClient {

    public SyncReplClient(final ConnectionFactory connectionFactory,
                          final Serializer<String> stringSerializer,
                          final Serializer<Object> objSerializer) {
        super(connectionFactory, stringSerializer, objSerializer);
    }
}
