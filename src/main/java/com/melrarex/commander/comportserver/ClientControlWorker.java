/*
 * Serves one TCP client that controls a serial port through a line-based text protocol. run reads
 * one command per line and handleCommand dispatches it. Each handler answers with zero or more
 * lines and then an empty line, which is how the client knows the reply has ended. The setSpec
 * command opens or reconfigures the serial port and starts a ClientDataWorker for it, whose port
 * number goes back to the client. The other port commands fail with an error reply until a port
 * exists, and close tears down the data worker, the socket streams and the serial port.
 */
package com.melrarex.commander.comportserver;

import com.melrarex.commander.io.SerialPort;
import com.melrarex.commander.io.SerialPortFactory;
import com.melrarex.commander.io.SerialPortSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Runs on its own thread per client; every private method is reached only from run on that thread.
 */
class ClientControlWorker extends Thread {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    // the socket connected to the client
    private Socket socket;

    // the input stream to read data from the client control channel
    private InputStream in;

    // the output stream to write data to the client control channel
    private OutputStream out;

    // the reader object to read data from in
    private BufferedReader br;

    // the serial port spec
    private SerialPortSpec serialSpec;

    // the current serial port
    private SerialPort serialPort;

    // the worker to handle the client data channel
    private ClientDataWorker dataWorker;

    // flag indicating that the worker should stop as soon as possible
    private boolean closed;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public ClientControlWorker(Socket socket) {
        // Only stores the socket; its streams are fetched in run, on the worker thread.
        this.socket = socket;
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    private void close() {
        // Setting the flag first makes the loop in run stop after the current command; each
        // resource below is closed in its own try so one failure does not leave the rest open.
        closed = true;
        // The data worker is closed first, before the serial port it was built around is closed at
        // the end.
        if (dataWorker != null) {
            try {
                dataWorker.close();
                dataWorker = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (in != null) {
            try {
                in.close();
                in = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
                out = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (serialPort != null) {
            try {
                serialPort.close();
                serialPort = null;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    @Override
    public void run() {
        System.out.println("New Worker for new client");
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();

            // Commands are decoded as UTF-8 text lines; write encodes replies the same way.
            br = new BufferedReader(new InputStreamReader(in, "UTF8"));
            String command = null;
            while (!closed) {
                // When the client disconnects, readLine returns null and calling trim on it
                // throws, which ends the loop through the catch below; blank lines are skipped
                // without a reply.
                command = br.readLine();
                if (command.trim().isEmpty()) {
                    continue;
                }
                handleCommand(command);
            }
            System.out.println("Connection closed");
        }
        catch (Exception ex) {
            // Any failure, including a lost connection or a reply that cannot be sent, closes all
            // resources here; the normal exit after a close command has already closed them.
            System.out.println("Connection to client lost");
            close();
        }
        System.out.println("Worker closed");
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    private void write(String response) throws IOException {
        // Flushing each reply at once lets a client that blocks for the terminating empty line
        // receive it without delay.
        out.write(response.getBytes("UTF8"));
        out.flush();
    }

    private void handleCommand(String command) throws Exception {
        // The spec stays null until a setSpec succeeds, so the log shows ? as the port name before
        // that.
        String name = serialSpec == null ? "?" : serialSpec.getPortName();
        System.out.println("Handle command '" + command + "' for port '" + name + "'");
        try {
            // Names match exactly and case-sensitively; an unknown command gets no reply at all.
            if (command.equals("setSpec")) {
                handleSetSpec();
            }
            else if (command.equals("setDTR")) {
                handleSetDTR();
            }
            else if (command.equals("setRTS")) {
                handleSetRTS();
            }
            else if (command.equals("clearDTR")) {
                handleClearDTR();
            }
            else if (command.equals("clearRTS")) {
                handleClearRTS();
            }
            else if (command.equals("isDTR")) {
                handleIsDTR();
            }
            else if (command.equals("isRTS")) {
                handleIsRTS();
            }
            else if (command.equals("isCTS")) {
                handleIsCTS();
            }
            else if (command.equals("close")) {
                handleClose();
            }
        }
        catch (Exception ex) {
            // The error reply is !ERROR!, the message line and an empty terminator; a setDTR
            // before any setSpec yields the no-port message this way. If writing it fails, the
            // exception propagates to run and ends the connection.
            String s = ex.getMessage();
            if (s == null) {
                ex.printStackTrace();
            }
            else {
                System.out.println(s);
            }
            write("!ERROR!\n" + ex.getMessage() + "\n\n");
        }
    }

    private void handleSetSpec() throws Exception {
        // The spec text comes on the line after the command and is parsed by SerialPortSpec.
        String s = br.readLine();
        SerialPortSpec ss = new SerialPortSpec(s);
        // The first setSpec, or one with a new port name, replaces the port and data worker; the
        // same name only updates line settings. For example, port A then port A at another baud
        // rate takes the else branch, while port A then port B reopens.
        if (serialSpec == null || !ss.getPortName().equals(serialSpec.getPortName())) {
            if (dataWorker != null) {
                dataWorker.close();
                dataWorker = null;
            }
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            // Cleared before opening: if opening fails, the worker holds neither spec nor port, so
            // the next setSpec opens afresh and the other commands get the no-port error.
            serialSpec = null;
            serialPort = SerialPortFactory.getSerialPort("comport:///" + ss.toString());
            serialPort.setReceiveTimeout(0);

            dataWorker = new ClientDataWorker(serialPort);
            dataWorker.start();
            serialSpec = ss;

            // This non-empty reply carries the data worker's port number, which the client reads
            // as the TCP port of the data channel; the empty reply in the else branch tells it to
            // keep the current one.
            write(dataWorker.getPort() + "\n\n");
        }
        else {
            serialSpec = ss;
            serialPort.setPortParams(ss.getBaudrate(),
                    ss.getDataBits(),
                    ss.getStopBits(),
                    ss.getParity());
            serialPort.setFlowControlMode(ss.getFlowControl());
            write("\n");
        }
    }

    /**
     * Turns a missing port into an exception whose message handleCommand sends back as the error
     * reply.
     */
    private void ensurePort() {
        if (serialPort == null) {
            throw new RuntimeException("No port open. Use setSpec command to open a port.");
        }
    }

    private void handleSetDTR() throws Exception {
        ensurePort();
        serialPort.setDTR(true);
        // Line setters answer with an empty reply, a lone empty line.
        write("\n");
    }

    private void handleClearDTR() throws Exception {
        ensurePort();
        serialPort.setDTR(false);
        write("\n");
    }

    private void handleSetRTS() throws Exception {
        ensurePort();
        serialPort.setRTS(true);
        write("\n");
    }

    private void handleClearRTS() throws Exception {
        ensurePort();
        serialPort.setRTS(false);
        write("\n");
    }

    private void handleIsDTR() throws Exception {
        ensurePort();
        boolean b = serialPort.isDTR();
        // Queries answer with one line, true or false, followed by the empty terminator.
        write(b ? "true\n\n" : "false\n\n");
    }

    private void handleIsRTS() throws Exception {
        ensurePort();
        boolean b = serialPort.isRTS();
        write(b ? "true\n\n" : "false\n\n");
    }

    private void handleIsCTS() throws Exception {
        ensurePort();
        boolean b = serialPort.isCTS();
        write(b ? "true\n\n" : "false\n\n");
    }

    private void handleClose() throws Exception {
        // The reply is sent before close because close shuts the output stream; close also sets
        // the flag that ends the loop in run.
        write("\n");
        close();
    }
}
