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

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    // the server socket the console's client connects to
    private final ServerSocket serverSocket;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /**
     * @param port TCP port to serve, 0 for any free port
     */
    public ServerConsole(int port) throws IOException {
        // Port 0 picks a free port; getPort and the title show the one chosen.
        serverSocket = new ServerSocket(port);
    }

    // ---------------------------------------------------------------------
    // Instance Methods
    // ---------------------------------------------------------------------

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        setTitle("Console - port " + getPort());
        setVisible(true);
        // One buffer is reused for every connection.
        byte[] buf = new byte[1024];
        // Never returns: after a connection ends the next one is accepted.
        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                // ISO-8859-1 maps each byte to one char and back, so bytes pass unchanged both
                // ways and a read may split data anywhere.
                setCommandOut(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
                InputStream in = socket.getInputStream();
                // Ends when the client closes its side.
                for (int n; (n = in.read(buf)) != -1;) {
                    print(new String(buf, 0, n, "ISO-8859-1"));
                }
            } catch (IOException e) {
                // An error ends only this connection; the loop goes on.
                println("Connection lost: " + e.getMessage());
            }
            // Between connections, typed lines have no connection to go to.
            setCommandOut(null);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
