package com.melrarex.commander.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Console window that serves a TCP port: what arrives is printed, lines typed go back over the
 * same connection. Serves one connection after another.
 */
public class ServerConsole extends Console implements Runnable {

    private static final long serialVersionUID = 1L;

    private final ServerSocket serverSocket;

    /**
     * @param port TCP port to serve, 0 for any free port
     */
    public ServerConsole(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        setTitle("Console - port " + getPort());
        setVisible(true);
        byte[] buf = new byte[1024];
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                setCommandOut(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buf)) != -1;) {
                    print(new String(buf, 0, n, "ISO-8859-1"));
                }
            } catch (IOException e) {
                println("Connection lost: " + e.getMessage());
            }
            setCommandOut(null);
        }
    }
}
