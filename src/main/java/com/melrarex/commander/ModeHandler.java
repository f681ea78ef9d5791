package com.melrarex.commander;

/**
 * Handler that first brings the board into a mode, by running the command that enters it, unless
 * the board is in that mode already.
 */
abstract class ModeHandler implements OperationHandler {

    protected final Toolset toolset;

    private final String modeCommand;

    ModeHandler(Toolset toolset, String modeCommand) {
        this.toolset = toolset;
        this.modeCommand = modeCommand;
    }

    public void handleOperation() throws Exception {
        // The mode is entered through runHandler so the context records it. Later commands needing
        // the same mode skip the switch.
        if (!toolset.context.isInMode(modeCommand)) {
            // The mode command must be installed under mode 0.
            toolset.context.runHandler(modeCommand, 0);
        }
        handle();
    }

    abstract void handle() throws Exception;
}
