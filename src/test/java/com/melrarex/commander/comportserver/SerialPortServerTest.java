package com.melrarex.commander.comportserver;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melrarex.commander.Commander;
import com.melrarex.commander.io.SerialPort;
import com.melrarex.commander.io.SerialPortFactory;

/** startSerialPortServer from the commander's start, serving pty pairs made by socat. */
public class SerialPortServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<Process> socats = new ArrayList<Process>();

    @After
    public void stopSocat() {
        for (Process p : socats) {
            p.destroy();
        }
    }

    /** A pty pair; returns the path of the end the server opens, the other is path + "-peer". */
    String ptyPair(String name) throws Exception {
        String a = new File(tmp.getRoot(), name).getPath();
        // socat links two raw, echo-free ptys at the path and at path + "-peer"; the loop waits up
        // to 50 × 100 ms for both links to appear.
        socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + a + "-peer")
                .inheritIO().start());
        for (int i = 0; i < 50 && !(new File(a).exists() && new File(a + "-peer").exists()); i++) {
            Thread.sleep(100);
        }
        return a;
    }

    static int startServer() throws Exception {
        int port;
        // Binding port 0 and closing again finds a free port, which the server then binds by
        // number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread t = new Thread(() -> Commander.run(new String[] { "-port=" + port, "startSerialPortServer" }));
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 50; i++) {
            // Retries up to 50 times 100 ms until the control port accepts a connection; each
            // probe is closed at once.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("server did not start");
    }

    static String readSome(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        // A read may return fewer bytes than asked, so this loops until n arrive or the stream
        // ends, returning what came.
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        return new String(b, 0, got);
    }

    @Test
    public void dataBothWaysLinesRefusedAndASecondPort() throws Exception {
        String a = ptyPair("A");
        int port = startServer();
        // The device path and its line settings follow the host and control port, separated by
        // semicolons.
        SerialPort remote = SerialPortFactory.getSerialPort("comport://127.0.0.2:" + port + "/" + a + ";115200;8;1;none");
        try (InputStream peerIn = new FileInputStream(a + "-peer"); OutputStream peerOut = new FileOutputStream(a + "-peer")) {
            remote.getOutputStream().write("to the port".getBytes());
            remote.getOutputStream().flush();
            // 11 and 13 are the lengths of the strings sent.
            assertEquals("to the port", readSome(peerIn, 11));
            peerOut.write("from the port".getBytes());
            peerOut.flush();
            assertEquals("from the port", readSome(remote.getInputStream(), 13));

            // a pty has no modem lines: the server answers with its error reply
            try {
                remote.setDTR(true);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("!ERROR!"));
            }
        } finally {
            remote.close();
        }

        String c = ptyPair("C");
        try (Socket control = new Socket("127.0.0.1", port)) {
            OutputStream out = control.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
            // Each control command is a keyword line followed by an argument line.
            out.write(("setSpec\n" + a + ";9600\n").getBytes());
            // A new path is answered with the data port number, then an empty line.
            int first = Integer.parseInt(in.readLine());
            assertEquals("", in.readLine());
            out.write(("setSpec\n" + a + ";19200\n").getBytes());
            // The same path with only another baud rate gets an empty line and no new port number.
            assertEquals("", in.readLine());
            out.write(("setSpec\n" + c + ";9600\n").getBytes());
            int second = Integer.parseInt(in.readLine());
            assertNotEquals(first, second);
            // the first port was closed with its data channel
            try {
                new Socket("127.0.0.1", first).close();
                fail();
            } catch (IOException expected) {
            }
            out.write("close\n".getBytes());
            assertEquals("", in.readLine());
        }
    }
}
