package com.melrarex.commander;

import com.melrarex.commander.io.DataConnection;

import java.io.IOException;

/**
 * Switches the board's modes (0 boot, 1 reset, 2 run) and gives the connection to it.
 */
public interface Connector {

    void setMode(int mode) throws Exception;

    /**
     * In the test, enterCommandMode leads to setMode(2), the run value.
     */
    DataConnection getConnection() throws IOException;
}
