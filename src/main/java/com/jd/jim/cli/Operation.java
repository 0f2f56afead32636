package com.jd.jim.cli;

import com.jd.jim.cli.driver.spi.Connection;

/**
 * One unit of work run on the connection that an executor picks for its key.
 */
public interface Operation<T> {

    T doOp(Connection conn);
}
