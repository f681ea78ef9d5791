package com.melrarex.commander;

/**
 * A command that talks to the board's bootloader (boot mode).
 */
public abstract class BootHandler extends ModeHandler {

    /**
     * Runs enterBootMode first unless the context is already in boot mode.
     */
    public BootHandler(Toolset toolset) {
        super(toolset, Context.BOOT_MODE);
    }

    void handle() throws Exception {
        handleBoot();
    }

    public abstract void handleBoot() throws Exception;
}
