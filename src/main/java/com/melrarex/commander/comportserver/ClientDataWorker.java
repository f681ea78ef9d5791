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

    private final SerialPort serialPort;

    private final ServerSocket serverSocket;

    private volatile Socket socket;

    private volatile boolean closed;

    public ClientDataWorker(SerialPort serialPort) throws IOException {
        this.serialPort = serialPort;
        serverSocket = new ServerSocket(0);
        setDaemon(true);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                new StreamConnector(socket.getInputStream(), serialPort.getOutputStream(),
                        serialPort.getInputStream(), socket.getOutputStream()).run();
                socket.close();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        if (socket != null) {
            socket.close();
        }
    }
}
