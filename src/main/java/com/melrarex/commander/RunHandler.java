package com.melrarex.commander;

/**
 * A command that needs the board's VM running (run mode; command mode is the VM running too).
 */
public abstract class RunHandler extends ModeHandler {

    /**
     * After enterCommandMode this needs no switch, because command mode satisfies run mode.
     */
    public RunHandler(Toolset toolset) {
        super(toolset, Context.RUN_MODE);
    }

    void handle() throws Exception {
        handleRun();
    }

    public abstract void handleRun() throws Exception;
}
