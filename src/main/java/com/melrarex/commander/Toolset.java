package com.melrarex.commander;

/**
 * A set of commands; each toolset installs its handlers into the context.
 */
public abstract class Toolset {

    protected Context context;

    protected String name;

    /**
     * @param name null for the common tools, else the device the toolset is for
     */
    public Toolset(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public abstract void installHandlers();

    public void installHandler(String name, int mode, OperationHandler handler) {
        // A later install under the same name and mode replaces the earlier handler.
        context.handlers.put(Context.key(name, mode), handler);
    }

    /**
     * The same handler object is installed under every name, so the names are aliases.
     */
    public void installHandler(String[] names, int mode, OperationHandler handler) {
        for (String n : names) {
            installHandler(n, mode, handler);
        }
    }

    public void runHandler(String name, int mode) throws Exception {
        context.runHandler(name, mode);
    }

    /** Prints a message when its level is not above -verbose (default 1). */
    public void msg(int level, String format, Object... args) {
        // Example: with verbose 1, levels 0 and 1 print and level 2 does not.
        if (level <= context.verbose) {
            // The message is formatted only when args are given, so a lone message containing '%'
            // prints as is.
            System.err.println(args.length == 0 ? format : String.format(format, args));
        }
    }

    /** Always throws, with the formatted message. */
    public void throwErr(String format, Object... args) {
        throw new RuntimeException(args.length == 0 ? format : String.format(format, args));
    }
}
