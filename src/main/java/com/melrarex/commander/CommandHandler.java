package com.melrarex.commander;

/**
 * A command that talks to the board in command mode.
 */
public abstract class CommandHandler extends ModeHandler {

    /**
     * Runs enterCommandMode first unless already in command mode; run mode does not count.
     */
    public CommandHandler(Toolset toolset) {
        super(toolset, Context.COMMAND_MODE);
    }

    void handle() throws Exception {
        handleCmd();
    }

    public abstract void handleCmd() throws Exception;
}
