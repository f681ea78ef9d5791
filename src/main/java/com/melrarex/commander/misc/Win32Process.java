package com.melrarex.commander.misc;

import java.util.function.Consumer;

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
        // Descendants are ended first; once the parent is gone its children may no longer be
        // listed as its descendants.
        process.descendants().forEach(new Consumer<ProcessHandle>() {
            public void accept(ProcessHandle child) {
                child.destroyForcibly();
            }
        });
        process.destroyForcibly();
    }
}
