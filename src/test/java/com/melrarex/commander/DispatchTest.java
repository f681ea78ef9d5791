/*
 * Checks command dispatch through Context with a fake board as connector: handlers of one mode
 * enter it only once, a handler of another mode switches first, and Commander.run turns an unknown
 * command, a missing port or an unknown device into exit code 1 with its message.
 */
package com.melrarex.commander;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.Args;

public class DispatchTest {

    /** A board that prints its start banner each time the connector starts its VM. */
    static class FakeBoard extends DataConnection implements Connector {
        final List<Integer> modes = new ArrayList<Integer>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        public void setMode(int mode) {
            // Each mode switch is recorded and gets a fresh input holding the start banner, while
            // everything written collects in one buffer.
            modes.add(mode);
            in = new ByteArrayInputStream("start\n".getBytes());
            out = written;
        }

        public DataConnection getConnection() {
            return this;
        }

        public void connect() {
        }

        public void setReceiveTimeout(int millis) {
        }
    }

    @Test
    public void commandsRunInOrderAndTheModeIsEnteredOnce() throws Exception {
        Context context = Commander.createContext(new Args(new String[] { "-port=x" }));
        FakeBoard board = new FakeBoard();
        // Replacing the connector after createContext makes the installed mode commands drive the
        // fake board.
        context.connector = board;
        final List<String> ran = new ArrayList<String>();
        new Toolset(context, "test") {
            public void installHandlers() {
                // One handler under two names: running "one" records "first".
                installHandler(new String[] { "first", "one" }, 0, new CommandHandler(this) {
                    public void handleCmd() {
                        ran.add("first");
                    }
                });
                installHandler("second", 0, new CommandHandler(this) {
                    public void handleCmd() {
                        ran.add("second");
                    }
                });
                installHandler("boot", 0, new BootHandler(this) {
                    public void handleBoot() {
                        ran.add("boot");
                    }
                });
            }
        }.installHandlers();

        // After enterCommandMode the context is in command mode, so none of the following command
        // handlers enters it again.
        for (String c : new String[] { "enterCommandMode", "second", "one", "second" }) {
            context.runHandler(c, 0);
        }
        assertEquals(List.of("second", "first", "second"), ran);
        assertEquals(List.of(2), board.modes);
        // Entering command mode is expected to write a single "^" to the board.
        assertEquals("^", board.written.toString());

        // boot mode (0) is another mode: entered before the boot command runs
        context.runHandler("boot", 0);
        // The first boot switches to mode 0 and sets the context's mode to enterBootMode, so this
        // second one runs without switching.
        context.runHandler("boot", 0);
        assertEquals(List.of(2, 0), board.modes);
        assertEquals(List.of("second", "first", "second", "boot", "boot"), ran);
    }

    @Test
    public void unknownCommandOrMissingPortFailsWithItsName() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Commander.run reports on System.err; the buffer keeps the text of all three runs and is
        // swapped back in finally.
        System.setErr(new PrintStream(buf));
        try {
            assertEquals(1, Commander.run(new String[] { "-port=comport://127.0.0.2:1/x", "noSuchCommand" }));
            assertTrue(buf.toString().contains("Unknown command: noSuchCommand"));
            assertEquals(1, Commander.run(new String[] { "listModules" }));
            assertTrue(buf.toString().contains("Need port"));
            assertEquals(1, Commander.run(new String[] { "-device=other", "printInfo" }));
            assertTrue(buf.toString().contains("Unknown device: other"));
            // Number arguments are expected to read hex with a 0x prefix as well as decimal, and
            // to fall back to the default on non-numbers.
            Args args = new Args(new String[] { "-p=0x1F", "-q=31", "-r=x" });
            assertEquals(31, args.get("p").getValueInt());
            assertEquals(31, args.get("q").getValueInt());
            assertEquals(7, args.get("r").getValueInt(7));
        } finally {
            System.setErr(err);
        }
    }
}
