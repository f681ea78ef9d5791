package com.melrarex.commander;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.ArgElement;
import com.melrarex.commander.misc.Args;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the handlers share: the arguments, the connection to the board and its connector, and the
 * installed handlers.
 */
public class Context {

    static final String RESET_MODE = "enterResetMode";
    static final String BOOT_MODE = "enterBootMode";
    static final String RUN_MODE = "enterRunMode";
    static final String COMMAND_MODE = "enterCommandMode";

    public Args args;

    public DataConnection con;

    public Connector connector;

    /** values of -port and -connect */
    public String port;

    public String connect;

    /** every -file and every -name */
    public List<ArgElement> files;

    public List<ArgElement> names;

    public boolean delete;

    public boolean erase;

    public boolean verify;

    int verbose;

    /**
     * Keys are built by key(), name and mode joined by '/'.
     */
    final Map<String, OperationHandler> handlers = new HashMap<String, OperationHandler>();

    /** the mode command that ran last, null before any and after closeConnection (which drops the connector too) */
    private String mode;

    public Context(Args args) {
        this.args = args;
        port = args.get("port").getValue(null);
        connect = args.get("connect").getValue(null);
        files = args.getAll("file");
        names = args.getAll("name");
        delete = args.get("delete").getValueBool();
        erase = args.get("erase").getValueBool();
        verify = args.get("verify").getValueBool();
        verbose = args.get("verbose").getValueInt(1);
    }

    static String key(String name, int mode) {
        // Example: key("printInfo", 0) gives "printInfo/0".
        return name + '/' + mode;
    }

    public void runHandler(String name, int mode) throws Exception {
        OperationHandler handler = handlers.get(key(name, mode));
        if (handler == null) {
            throw new RuntimeException("Unknown command: " + name);
        }
        // The mode is recorded only after the handler returns. A mode entry that throws leaves the
        // previous mode in place.
        handler.handleOperation();
        if (name.equals(RESET_MODE) || name.equals(BOOT_MODE) || name.equals(RUN_MODE)
                || name.equals(COMMAND_MODE)) {
            this.mode = name;
        } else if (name.equals("closeConnection")) {
            // After closeConnection, the next mode handler enters its mode again.
            this.mode = null;
            connector = null;
        }
    }

    boolean isInMode(String modeCommand) {
        // Command mode also counts as run mode, since the VM runs in both. It does not work the
        // other way round.
        return modeCommand.equals(mode) || (modeCommand.equals(RUN_MODE) && COMMAND_MODE.equals(mode));
    }

    /** Drops the bytes pending on the connection. */
    public void clearInput(DataConnection con) throws IOException {
        // Only bytes already available are dropped; bytes that arrive later stay pending.
        while (con.available() > 0) {
            con.read();
        }
    }
}
