package com.jd.jim.cli.driver.command;

/**
 * Arguments of the list commands.
 */
public interface ListCommands {

    /**
     * Where LINSERT puts the value. The constant's name is sent as the keyword.
     */
    enum Position {
        BEFORE, AFTER
    }
}
