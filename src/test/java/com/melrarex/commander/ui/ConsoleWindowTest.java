/*
 * Starts Commander.run with openConsole or -console on a daemon thread and then drives the
 * ServerConsole window it opens, checking the decoded display text, the receive counter, typed
 * lines sent back over the socket, clearing and log-only mode. Swing state is read and changed
 * inside SwingUtilities.invokeAndWait, and the helpers poll with short sleeps because the window
 * appears and fills asynchronously. window finds the console by its port among all frames, connect
 * retries until the console listens, and shown and settled return the display text once it holds
 * the wanted content or has had time to catch up.
 */
package com.melrarex.commander.ui;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melrarex.commander.Commander;

/** openConsole from the commander's start; runs under Xvfb (see README). */
public class ConsoleWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static ServerConsole window(int port) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, for a visible console on this port; the
        // port check leaves out windows opened by the other test.
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ServerConsole && f.isVisible() && ((ServerConsole) f).getPort() == port) {
                    return (ServerConsole) f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no console window");
    }

    static String shown(ServerConsole c, String expected) throws Exception {
        String text = "";
        // Stops at the first read that contains expected, or after about 5 s, and returns the last
        // text so the caller's assertion shows it.
        for (int i = 0; i < 50 && !text.contains(expected); i++) {
            Thread.sleep(100);
            final String[] t = new String[1];
            SwingUtilities.invokeAndWait(() -> t[0] = c.displayPane.getText());
            text = t[0];
        }
        return text;
    }

    /** The text once the window has handled what is queued for it. */
    static String settled(ServerConsole c) throws Exception {
        // A fixed pause lets events already queued for the window run before the text is read on
        // the event thread.
        Thread.sleep(300);
        final String[] t = new String[1];
        SwingUtilities.invokeAndWait(() -> t[0] = c.displayPane.getText());
        return t[0];
    }

    @Test
    public void linesShownDecodedAndTypedLinesSentBack() throws Exception {
        File maps = tmp.newFolder("maps");
        Files.write(new File(maps, "app.map").toPath(), "42 com.example.Sensor.read\n".getBytes());
        int port;
        // Opening and closing a socket on port 0 finds a free port for the console to listen on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final int p = port;
        Thread t = new Thread(() -> Commander.run(new String[] { "-port=" + p,
                "-exceptionParserSearchPath=" + maps, "openConsole" }));
        // Commander.run keeps running while the console is open; a daemon thread does not keep the
        // JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        ServerConsole console = window(port);

        try (Socket s = connect(port)) {
            OutputStream out = s.getOutputStream();
            out.write("Exception at #42 and #7\n".getBytes());
            out.flush();
            String text = shown(console, "Sensor");
            // #42 is replaced through app.map, while #7, which the map does not list, stays as it
            // came.
            assertTrue(text, text.contains("Exception at com.example.Sensor.read and #7"));
            // 24 is the byte length of the raw line "Exception at #42 and #7\n", so the counter
            // counts received bytes, not decoded text.
            SwingUtilities.invokeAndWait(() -> assertEquals("24", console.rxCounter.getText()));

            SwingUtilities.invokeAndWait(() -> {
                console.onEnterSel.setSelectedIndex(3); // CR + LF
                console.inputField.setText("reset");
                console.inputField.postActionEvent();
            });
            byte[] back = new byte[7];
            // readFully blocks until all seven bytes of "reset\r\n" have arrived.
            new java.io.DataInputStream(s.getInputStream()).readFully(back);
            assertEquals("reset\r\n", new String(back));

            SwingUtilities.invokeAndWait(() -> console.clearBtn.doClick());
            assertEquals("", settled(console).trim());

            // with Update off, text goes to the log only
            java.io.StringWriter log = new java.io.StringWriter();
            SwingUtilities.invokeAndWait(() -> {
                console.logFileWriter = log;
                console.updateBtn.doClick();
                console.autoscrollBtn.doClick();
            });
            out.write("quiet line\n".getBytes());
            out.flush();
            // Waits up to about 5 s for the line to reach the log writer.
            for (int i = 0; i < 50 && log.toString().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("quiet line\n", log.toString());
            assertEquals("", settled(console).trim());
            SwingUtilities.invokeAndWait(() -> assertEquals(javax.swing.text.DefaultCaret.NEVER_UPDATE,
                    ((javax.swing.text.DefaultCaret) console.displayPane.getCaret()).getUpdatePolicy()));
        }
    }

    @Test
    public void runConsoleShowsTheBoardsOutput() throws Exception {
        board.BoardStandIn board = new board.BoardStandIn(0);
        board.start();
        // Frames already open, such as a window left by the other test, are excluded so that only
        // the new console counts.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Thread t = new Thread(() -> Commander.run(new String[] {
                "-port=comport://127.0.0.2:" + board.getPort() + "/board", "-console", "run" }));
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ServerConsole && !before.contains(f)
                        && ((ServerConsole) f).displayPane.getText().contains("start")) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("the board's start banner did not show");
    }

    static Socket connect(int port) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("console does not listen");
    }
}
