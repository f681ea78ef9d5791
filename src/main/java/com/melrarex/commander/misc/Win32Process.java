package com.melrarex.commander.misc;

/**
 * A started process whose whole tree can be ended (a batch file's shell and what it started).
 */
public class Win32Process {

    private final Process process;

    public Win32Process(Process process) {
        this.process = process;
    }

    /** Ends the process and all its descendants. */
    public void terminateTree() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
