package com.melrarex.commander;

import com.melrarex.commander.misc.Args;

/**
 * Drives a board from Java: a context for a device on a port, with its toolsets installed; runs
 * commands by name the way the commander's start does.
 */
public class DeviceHelper {

    protected final Context context;

    public DeviceHelper(String device, String port) throws Exception {
        // The same setup as the command line, so unset options such as -verbose take their
        // defaults.
        context = Commander.createContext(new Args(new String[] { "-device=" + device, "-port=" + port }));
    }

    public Context getContext() {
        return context;
    }

    /** Runs the named commands in order; the first that fails throws. */
    public void run(String... commands) throws Exception {
        for (String command : commands) {
            // Commands are looked up under mode 0, as in Commander.run.
            context.runHandler(command, 0);
        }
    }

    /** Closes the connection to the board. */
    public void close() {
        // Does nothing without a connection. Errors while closing are printed, not thrown.
        Commander.close(context);
    }
}
