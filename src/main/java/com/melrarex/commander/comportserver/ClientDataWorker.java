package com.melrarex.commander.comportserver;

import com.melrarex.commander.io.SerialPort;
import com.melrarex.commander.io.StreamConnector;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Data channel of a served serial port: listens on a free TCP port and joins each accepted
 * connection with the serial port's streams, both ways.
 */
class ClientDataWorker extends Thread {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    // the serial port whose streams are joined with the client's
    private final SerialPort serialPort;

    // the server socket the client data channel connects to
    private final ServerSocket serverSocket;

    // the socket connected to the client, null until one is accepted
    private volatile Socket socket;

    // flag indicating that the worker should stop as soon as possible
    private volatile boolean closed;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public ClientDataWorker(SerialPort serialPort) throws IOException {
        this.serialPort = serialPort;
        // Port 0 lets the system pick a free port; getPort gives the one chosen, for the client.
        serverSocket = new ServerSocket(0);
        // A daemon thread, so a worker still waiting in accept does not keep the JVM alive.
        setDaemon(true);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        // The flag is set before the sockets close, so the exception this causes in accept or in
        // the transfer is not printed.
        closed = true;
        // Closing the server socket wakes a thread blocked in accept.
        serverSocket.close();
        if (socket != null) {
            // Null until a client has been accepted.
            socket.close();
        }
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    @Override
    public void run() {
        while (!closed) {
            try {
                // Only one client at a time: the next is accepted after the current transfer
                // returns.
                socket = serverSocket.accept();
                // Nagle's delay is turned off so small writes go out at once.
                socket.setTcpNoDelay(true);
                new StreamConnector(socket.getInputStream(), serialPort.getOutputStream(),
                        serialPort.getInputStream(), socket.getOutputStream()).run();
                socket.close();
            } catch (IOException e) {
                // Errors after close are expected and are ignored; other errors are printed and
                // the loop accepts again.
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }
}
