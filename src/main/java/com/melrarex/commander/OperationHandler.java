package com.melrarex.commander;

/**
 * A command of the commander, installed by a toolset under its name.
 */
public interface OperationHandler {

    /**
     * An exception here stops the commander's remaining commands and gives exit code 1.
     */
    void handleOperation() throws Exception;
}
