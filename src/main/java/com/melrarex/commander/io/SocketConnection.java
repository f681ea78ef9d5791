/*
 * Provides a DataConnection over a TCP socket to a fixed host and port, retries the connect for a
 * few seconds and exposes the socket's streams.
 */
package com.melrarex.commander.io;

import java.io.IOException;
import java.net.Socket;

public class SocketConnection extends DataConnection {
    private Socket sock;
    private String host;
    private int port;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return the sock
     */
    public Socket getSocket() {
        return sock;
    }

    /**
     * Attempts repeat every 500 ms. The last IOException is rethrown once more than 5000 ms have
     * passed since the first try, which makes around a dozen attempts when refusals come back at
     * once. An interrupt during the pause is ignored.
     */
    public synchronized void connect() throws IOException {
        // retry for up to 5 seconds until connection can be established
        long t = System.currentTimeMillis();
        while (true) {
            try {
                sock = new Socket(host, port);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() - t > 5000) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                }
            }
        }

        in = sock.getInputStream();
        out = sock.getOutputStream();
    }

    @Override
    public synchronized boolean isConnected() {
        return sock != null && sock.isConnected() && !sock.isClosed();
    }
    
    /**
     * Needs a prior connect, because sock is null until then.
     */
    public synchronized void setReceiveTimeout(int timeout) throws IOException {
        sock.setSoTimeout(timeout);
    }

    public synchronized void close() throws IOException {
        super.close();
        if (sock!=null)
            sock.close();
    }

}
