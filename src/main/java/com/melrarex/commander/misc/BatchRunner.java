package com.melrarex.commander.misc;

import com.melrarex.commander.io.StreamCopier;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Executes batch files on Windows
 */
public class BatchRunner {

    private String dir;
    private String batchFile;
    private String[] args;
    private long timeout;

    private InputStream input;
    private OutputStream output;
    private OutputStream errOutput;

    private Process process;

    /**
     * With no directory the process inherits the current working directory.
     */
    public BatchRunner(String batchFile) {
        this(null, batchFile);
    }

    public BatchRunner(String dir, String batchFile) {
        this.dir = dir;
        this.batchFile = batchFile;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * Sets the timeout in milliseconds. If the timeout is exceeded, the external process is terminated. Set the timeout
     * to zero (default) if you do not want a timeout - or to disable a previously set timeout.
     * <p>
     * A timeout only works if {@link #execute(boolean)} is called with <code>wait</code> set to true.
     *
     * @param timeoutMs
     *            The timeout in milliseconds
     */
    public void setTimeout(long timeoutMs) {
        this.timeout = timeoutMs;
    }

    public void setInput(InputStream in) {
        this.input = in;
    }

    public void setOutput(OutputStream out) {
        this.output = out;
    }

    public void setErrOutput(OutputStream out) {
        this.errOutput = out;
    }

    public Process getProcess() {
        return process;
    }

    public void execute() throws Exception {
        execute(true);
    }

    public void execute(boolean wait) throws Exception {
        ArrayList<String> cmdList = new ArrayList<String>();
        // Runs through cmd.exe /C, so this only works on Windows and the shell interprets the
        // batch file and its arguments.
        cmdList.add("cmd.exe");
        cmdList.add("/C");
        cmdList.add(batchFile);
        if (args != null) {
            for (String arg : args) {
                cmdList.add(arg);
            }
        }
        ProcessBuilder pb = new ProcessBuilder(cmdList);
        if (dir != null) pb.directory(new File(dir));
        // The started process replaces any earlier one; getProcess returns the latest.
        process = pb.start();


        // Each stream is copied on its own thread so a full pipe buffer cannot block the child
        // while this thread waits.
        if (errOutput != null) {
            new Thread(new StreamCopier(process.getErrorStream(), errOutput)).start();
        }
        if (output != null) {
            new Thread(new StreamCopier(process.getInputStream(), output)).start();
        }
        // Unset streams are left unconsumed, so heavy output with no sink may stall the child.
        if (input != null) {
            new Thread(new StreamCopier(input, process.getOutputStream())).start();
        }
        if (wait) {
            boolean exitedWithinTimeout = true;
            try {
                if (timeout > 0) {
                    // With timeout > 0 the wait is bounded; zero or negative waits indefinitely.
                    exitedWithinTimeout = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                    if (!exitedWithinTimeout) {
                        // The whole process tree is terminated because cmd.exe may have spawned
                        // children that destroy() alone would leave running.
                        new Win32Process(process).terminateTree();
                        throw new InterruptedIOException("Timeout");
                    }
                } else {
                    process.waitFor();
                }
            }
            catch (InterruptedException e) {
                // An interrupted wait also kills the tree and surfaces as InterruptedIOException.
                new Win32Process(process).terminateTree();
                throw new InterruptedIOException(e.getMessage());
            }
        }
    }
}
