package com.melrarex.commander;

import com.melrarex.commander.misc.ArgElement;
import com.melrarex.commander.misc.Args;
import com.melrarex.commander.toolsets.common.CommonTools;
import com.melrarex.commander.toolsets.preon32.Preon32Tools;

/**
 * The commander's start: runs every unkeyed argument as a command, in the order given.
 * <p>
 * Example: <code>-port=comport://HOST:PORT/NAME printInfo listModules</code>
 */
public class Commander {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the commands of an argument list; returns the exit code (0 when all succeeded).
     */
    public static int run(String[] argv) {
        Args args = new Args(argv);
        Context context = null;
        try {
            // The context is built before the usage check, so an unknown -device gives 1 even when
            // no command is given.
            context = createContext(args);
            // Unkeyed arguments are the commands; with none, usage is printed and the exit code is
            // 2.
            if (args.getAll(null).isEmpty()) {
                System.err.println("Usage: [-port=comport://HOST:PORT/NAME] [-device=preon32] [options] command...");
                return 2;
            }
            // The first command that throws skips the remaining ones and the exit code becomes 1.
            for (ArgElement command : args.getAll(null)) {
                context.runHandler(command.value, 0);
            }
            return 0;
        } catch (Exception e) {
            // Some exceptions carry a null message, so their toString is printed instead.
            System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            return 1;
        } finally {
            // Also runs after an error or the usage return; close does nothing while no connection
            // is open.
            close(context);
        }
    }

    /**
     * A context for the arguments with the common tools and the -device's toolset installed.
     */
    static Context createContext(Args args) {
        Context context = new Context(args);
        // Common tools go in first, so a device handler under the same name and mode replaces the
        // common one.
        new CommonTools(context).installHandlers();
        // Without -device, preon32 is used.
        String device = args.get("device").getValue("preon32");
        if (!device.equals("preon32")) {
            throw new RuntimeException("Unknown device: " + device);
        }
        new Preon32Tools(context).installHandlers();
        return context;
    }

    static void close(Context context) {
        if (context != null && context.con != null) {
            try {
                // A failure here is only printed, so it cannot change the exit code already
                // chosen.
                context.runHandler("closeConnection", 0);
            } catch (Exception e) {
                System.err.println("Error closing connection: " + e.getMessage());
            }
        }
    }
}
