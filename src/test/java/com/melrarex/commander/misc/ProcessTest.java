/*
 * Runs shell scripts through BatchRunner and a second JVM through JavaProcess, then checks what
 * reaches their streams and their exit codes. Each script test writes job.bat into the
 * TemporaryFolder, then sets arguments, input, output and error before execute. The timeout test
 * reads the background child's process id from the script's output and looks it up under /proc,
 * which is Linux only, to confirm that the timeout also ended that child. The JVM test uses this
 * class's own main as the child's entry point.
 */
package com.melrarex.commander.misc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Batch files (through the Windows shell stand-in) and another JVM. */
public class ProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry point of the child JVM; it prints without a newline, so the whole captured output must
     * equal "child got x,y".
     */
    public static void main(String[] args) {
        System.out.print("child got " + String.join(",", args));
    }

    /**
     * newFile fails if the name already exists, so a test can make only one script; JUnit gives
     * each test a fresh TemporaryFolder.
     */
    File batch(String text) throws Exception {
        File f = tmp.newFile("job.bat");
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void batchFileGetsArgumentsAndStreams() throws Exception {
        // The first argument is the working folder; the script reads one input line, echoes both
        // arguments with it and writes oops to standard error.
        BatchRunner runner = new BatchRunner(tmp.getRoot().getPath(), batch("read line\necho \"$1 $2 $line\"\necho oops >&2\n").getPath());
        runner.setArgs(new String[] { "a", "b" });
        runner.setInput(new ByteArrayInputStream("typed\n".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        runner.setOutput(out);
        runner.setErrOutput(err);
        runner.execute();
        Thread.sleep(200); // the copiers finish after the process
        assertEquals("a b typed\n", out.toString());
        assertEquals("oops\n", err.toString());
        assertEquals(0, runner.getProcess().exitValue());
    }

    @Test
    public void timeoutEndsTheWholeProcessTree() throws Exception {
        // The script puts a 30 s sleep in the background, prints its PID ($!) and waits on it, so
        // only killing the process tree ends it within the 500 ms timeout.
        BatchRunner runner = new BatchRunner(batch("sleep 30 &\necho $!\nwait\n").getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        runner.setOutput(out);
        runner.setTimeout(500);
        long start = System.currentTimeMillis();
        try {
            runner.execute(true);
            fail();
        } catch (InterruptedIOException e) {
            assertEquals("Timeout", e.getMessage());
        }
        // Five seconds is far below the 30 s sleep, so passing shows execute(true) did not wait
        // for the child.
        assertTrue(System.currentTimeMillis() - start < 5000);
        long child = Long.parseLong(out.toString().trim());
        Thread.sleep(300);
        File stat = new File("/proc/" + child + "/stat");
        // gone, or a zombie that nobody has reaped yet
        assertTrue(!stat.exists() || new String(Files.readAllBytes(stat.toPath())).contains(") Z "));
        assertFalse(runner.getProcess().isAlive());
    }

    @Test
    public void javaProcessRunsAClassInANewJvm() throws Exception {
        // exec starts a new JVM at ProcessTest.main with the arguments x and y.
        Process p = JavaProcess.exec(ProcessTest.class, new String[] { "x", "y" });
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertEquals("child got x,y", out);
    }
}
