/*
 * Listens on a TCP port and hands each accepted client to its own ClientControlWorker thread, so
 * every client gets an independent control session. A failure while setting up one client closes
 * that socket, and the loop keeps accepting. Failure to open the listening socket ends this thread
 * with a RuntimeException.
 */
package com.melrarex.commander.comportserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SerialPortServer extends Thread
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    // the TCP port the server listens on
    private int port;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public SerialPortServer(int port)
    {
        this.port = port;
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    @Override
    public void run()
    {
        try
        {
            System.out.println("Serial port server running on port " + port);

            // Binding fails if the port is already in use, and that IOException is wrapped below.
            ServerSocket serverSocket = new ServerSocket(port);
            try
            {
                while (true)
                {
                    Socket socket = null;
                    try
                    {
                        socket = serverSocket.accept();
                        // Disables Nagle batching so short protocol lines are not delayed.
                        socket.setTcpNoDelay(true);
                        new ClientControlWorker(socket).start();
                    }
                    catch (Exception ex)
                    {
                        // socket is still null if accept itself failed, so only an accepted socket
                        // is closed.
                        if (socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (Exception ex2)
                            {
                                ex2.printStackTrace();
                            }
                        }
                        ex.printStackTrace();
                    }
                }
            }
            finally
            {
                serverSocket.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
