/*
 * Drives Commander.run with command-line arguments against a BoardStandIn server that is started
 * once for the class, asserting exit codes and what lands on System.out and System.err. commander
 * swaps the JVM-wide output streams, prepends the -port argument that points at the board and
 * restores the streams in finally; ok and fails wrap it with the expected exit code 0 or 1. The
 * board keeps its state between commander runs, so tests that depend on modules or properties
 * clear them first. received opens a socket that the commander reaches through -connect and
 * collects the bytes a module run sends there.
 */
package com.melrarex.commander.toolsets;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import board.BoardStandIn;

import com.melrarex.commander.Commander;
import com.melrarex.commander.toolsets.preon32.Preon32Helper;

/** The commander's board commands, from its start, against the board stand-in. */
public class BoardCommandsTest {

    /**
     * Host and port of the board server, set once by startBoard before any test and read by every
     * commander run.
     */
    static String port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startBoard() throws Exception {
        // Port 0 lets the server pick a free port; getPort then returns the one it bound.
        BoardStandIn board = new BoardStandIn(0);
        board.start();
        port = "127.0.0.2:" + board.getPort();
    }

    /** exit code, standard output and error of one run of the commander */
    static class Run {
        /**
         * Exit code returned by Commander.run; these tests expect 0 for success and 1 for the
         * failures they provoke.
         */
        int code;
        String out, err;
    }

    /**
     * synchronized because System.setOut and System.setErr change JVM-wide state, and two
     * overlapping runs would capture each other's output.
     */
    static synchronized Run commander(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.add(0, "-port=comport://" + port + "/board");
        Run r = new Run();
        try {
            // The finally block restores the real streams even if run throws, so later JUnit
            // output is not swallowed.
            r.code = Commander.run(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        r.out = o.toString();
        r.err = e.toString();
        return r;
    }

    static Run ok(String... args) {
        Run r = commander(args);
        // The captured error text is the assertion message, so a failing command shows why it
        // failed.
        assertEquals(r.err, 0, r.code);
        return r;
    }

    static String fails(String... args) {
        Run r = commander(args);
        // On an unexpected exit code the standard output becomes the message; the returned error
        // text lets the caller check the reason.
        assertEquals(r.out, 1, r.code);
        return r.err;
    }

    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // ISO-8859-1 maps each char to one byte, so a 16-char text gives a 16-byte module.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    static long boardTime(String info) {
        // Takes the first time=<digits> value; if there is none, the test fails with the whole
        // output as the message.
        Matcher m = Pattern.compile("time=(\\d+)").matcher(info);
        assertTrue(info, m.find());
        return Long.parseLong(m.group(1));
    }

    static String uid() {
        // Runs printInfo and takes the word after uid=, the id that the license key lookups below
        // are keyed on.
        Matcher m = Pattern.compile("uid=(\\w+)").matcher(ok("printInfo").out);
        assertTrue(m.find());
        return m.group(1);
    }

    /** The bytes that arrive at a test's socket while the commander runs the given commands. */
    String received(int expected, String... args) throws Exception {
        // Port 0 picks a free port; the commander learns it through the -connect argument appended
        // below.
        try (ServerSocket server = new ServerSocket(0)) {
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Future<String> got = ex.submit(new Callable<String>() {
                public String call() throws Exception {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        // Reads exactly expected bytes and then stops, so callers pass the exact
                        // length, e.g. 22 for "start\n" (6 bytes) plus the 16-byte module text.
                        while (b.size() < expected) {
                            b.write(in.read());
                        }
                        return b.toString("ISO-8859-1");
                    }
                }
            });
            List<String> all = new ArrayList<String>(Arrays.asList(args));
            all.add("-connect=socket://127.0.0.1:" + server.getLocalPort());
            // The commander runs here while the executor thread waits in accept; ok returns once
            // the commands have ended.
            ok(all.toArray(new String[0]));
            ex.shutdown();
            // The five-second limit turns a short or missing transfer into a TimeoutException
            // instead of a hang.
            return got.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void infoPrintedAndDumped() throws Exception {
        // closeConnection closes the port; the next command opens it anew
        String info = ok("printInfo", "closeConnection", "printInfo").out;
        // Two uid/time groups show that both printInfo calls worked around the closeConnection;
        // the uid is 24 upper-case hex digits.
        assertTrue(info, info.matches("(?s)(uid=[0-9A-F]{24}\\s+time=\\d+\\s*){2}"));
        File dump = new File(tmp.getRoot(), "info.txt");
        ok("dumpInfo", "-file=" + dump);
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("uid="));
        // Without -file, dumpInfo exits with 1.
        assertTrue(fails("dumpInfo").contains("Need file argument"));
    }

    @Test
    public void modulesUploadListDumpDeleteClearAndRun() throws Exception {
        ok("clearModules");
        File a = file("alpha.bin", "module A output\n"), b = file("beta.bin", "B");
        // -name=first applies to the first file only; beta keeps its file name without the .bin
        // suffix.
        ok("uploadModules", "-file=" + a, "-file=" + b, "-name=first");
        // Each line shows index, name, size and a fourth value; beta's fourth value, 16, equals
        // first's size, and it drops to 0 once first is deleted.
        assertEquals("0 first 16 0\n1 beta 1 16\n", ok("listModules").out.replace("\r", ""));
        // Uploading a name that already exists fails unless -delete is given, as the next upload
        // does with the 700-byte beta.
        assertTrue(fails("uploadModules", "-file=" + b).contains("Module with name beta exists"));
        byte[] big = new byte[700];
        new Random(1).nextBytes(big);
        File c = new File(tmp.getRoot(), "beta.bin");
        Files.write(c.toPath(), big);
        ok("uploadModules", "-file=" + c, "-delete");
        File dump = new File(tmp.getRoot(), "modules.properties");
        ok("dumpModules", "-file=" + dump);
        String dumped = new String(Files.readAllBytes(dump.toPath()));
        assertTrue(dumped, dumped.contains("device.module.0=first 16 0") && dumped.contains("device.module.1=beta 700 16"));

        assertEquals("module A output\n", received(16, "runModule", "-name=first"));
        assertEquals("module A output\n", received(16, "startModule", "-name=first", "run"));
        // 700 random bytes (seed 1) must arrive unchanged, so the transfer is binary and longer
        // than the first module.
        assertEquals(new String(big, "ISO-8859-1"), received(700, "startModule", "-name=beta", "run"));
        // run mode autostarts module 0
        assertEquals("start\nmodule A output\n", received(22, "run"));

        // An unknown name only warns on standard error; the command still exits with 0 and deletes
        // first.
        assertTrue(ok("deleteModules", "-name=nothere", "-name=first").err.contains("nothere does not exist"));
        assertEquals("0 beta 700 0\n", ok("listModules").out.replace("\r", ""));
        ok("clearModules");
        assertEquals("", ok("listModules").out);

        assertTrue(fails("uploadModules").contains("No file to upload"));
        assertTrue(fails("uploadModules", "-file=" + new File(tmp.getRoot(), "missing.bin")).contains("does not exists"));
        assertTrue(fails("runModule").contains("No module name given"));
        assertTrue(fails("startModule", "-name=nothere").contains("Error running module nothere"));
    }

    @Test
    public void propertiesLoadedListedDumpedCleared() throws Exception {
        ok("clearProperties");
        File p1 = file("p1.properties", "a=1\nb=two words\n"), p2 = file("p2.properties", "c=3\n");
        ok("loadProperties", "-file=" + p1, "-file=" + p2);
        String list = ok("listProperties").out.replace("\r", "");
        // listProperties prints key = value with spaces, while dumpProperties writes key=value, as
        // the later check expects.
        assertTrue(list, list.contains("a = 1\n") && list.contains("b = two words\n") && list.contains("c = 3\n"));
        File dump = new File(tmp.getRoot(), "dump.properties");
        ok("dumpProperties", "-file=" + dump);
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("b=two words"));
        ok("clearProperties");
        assertEquals("", ok("listProperties").out);
    }

    @Test
    public void licenceKeyFromArgumentFileOrFolder() throws Exception {
        // The uid is read before any key is loaded so that the keys file and folder can be named
        // after this board.
        String uid = uid();
        ok("loadLicenseKey", "-key=K1");
        assertTrue(ok("listProperties").out.contains("license.key = K1"));
        // The keys file holds uid=key lines; the OTHER line belongs to another id and must be
        // skipped.
        File keys = file("keys.txt", "0000=OTHER\n" + uid + "=K2\n");
        ok("loadLicenseKey", "-licenseKeysFile=" + keys);
        assertTrue(ok("listProperties").out.contains("license.key = K2"));
        File dir = tmp.newFolder("keys");
        // In the folder form the file is named board-<lower-case uid>.key and holds a license.key
        // property, after a comment line.
        Files.write(new File(dir, "board-" + uid.toLowerCase() + ".key").toPath(), "# key\nlicense.key=K3\n".getBytes());
        ok("loadLicenseKey", "-licenseKeysDir=" + dir);
        assertTrue(ok("listProperties").out.contains("license.key = K3"));
        File none = file("none.txt", "0000=X\n");
        assertTrue(fails("loadLicenseKey", "-licenseKeysFile=" + none).contains("Could not find license key for UID: " + uid));
        assertTrue(fails("loadLicenseKey", "-licenseKeysDir=" + tmp.newFolder("empty")).contains("Could not find"));
    }

    @Test
    public void timeSynchronizedWithThePc() {
        long before = System.currentTimeMillis();
        String out = ok("synchronizeTime", "printInfo").out;
        long t = boardTime(out);
        // The board time must fall between the moment before synchronizing and one second after
        // the run ends, which allows for transfer delay.
        assertTrue(out, t >= before && t <= System.currentTimeMillis() + 1000);
    }

    @Test
    public void modesInOneLine() {
        // Every mode change in one invocation must succeed in order, ending with the connection
        // closed.
        ok("enterResetMode", "enterBootMode", "enterCommandMode", "enterRunMode", "waitForStart", "closeConnection");
        // Command mode sends no start sequence, so waitForStart fails there.
        assertTrue(fails("enterCommandMode", "waitForStart").contains("No start sequence received"));
    }

    @Test
    public void bootloaderInfoFirmwareOptionBytesAndProtection() throws Exception {
        String info = ok("printBootInfo").out;
        // The expected values come from the board server; 131072 also bounds the firmware size
        // checked below.
        assertTrue(info, info.contains("pid=0x414") && info.contains("flash.size=131072"));
        assertTrue(info, info.contains("uid=" + uid()));
        File dump = new File(tmp.getRoot(), "boot.properties");
        ok("dumpBootInfo", "-file=" + dump);
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("bootloader.version="));

        // 3000 random bytes with seed 2; erase runs first so the verified upload starts from
        // cleared flash.
        byte[] fw = new byte[3000];
        new Random(2).nextBytes(fw);
        File fwFile = new File(tmp.getRoot(), "fw.bin");
        Files.write(fwFile.toPath(), fw);
        ok("erase", "uploadFirmware", "-file=" + fwFile, "-verify");
        // over written flash without erasing, bits stay cleared and the verify fails
        byte[] other = fw.clone();
        other[0] ^= (byte) 0xFF;
        Files.write(fwFile.toPath(), other);
        assertTrue(fails("uploadFirmware", "-file=" + fwFile, "-verify").contains("Verify error"));
        // -erase clears flash before writing, so the same changed image now verifies.
        ok("uploadFirmware", "-file=" + fwFile, "-erase", "-verify");
        Files.write(fwFile.toPath(), new byte[131073]);
        // One byte over the 131072-byte flash is refused before anything is written.
        assertTrue(fails("uploadFirmware", "-file=" + fwFile).contains("File to large: 131073 > 131072"));

        // Data and mask must have the same length; a three-byte mask against eight data bytes is
        // refused.
        assertTrue(fails("writeOptionBytes", "-data=a5ff000000000000", "-mask=0000ff").contains("Invalid mask length"));
        // The expected printout is what the board holds after the masked write, not the data as
        // given.
        ok("writeOptionBytes", "-data=a5ff0a34ffffffff", "-mask=00ffff00ff00ff00", "-verify");
        assertEquals("a5ff0affffffffff", ok("printOptionBytes").out);
        // Option bytes must be exactly eight bytes; two are rejected.
        assertTrue(fails("writeOptionBytes", "-data=a5ff").contains("Invalid option bytes length: 2 != 8"));
        ok("writeUnprotect");

        ok("readProtect");
        // While read protection is on, bootloader requests are not acknowledged and the command
        // fails.
        assertTrue(fails("printBootInfo").contains("Operation not acknowleged"));
        ok("readUnprotect");
        // writeUnprotect and then printBootInfo in one run show that the bootloader answers again
        // after readUnprotect.
        ok("writeUnprotect", "printBootInfo");
    }

    @Test
    public void preon32HelperRunsCommands() throws Exception {
        String[] hostPort = port.split(":");
        // Preon32Helper takes host:port and the device path separately, so the port string is
        // split and its first two parts are rejoined.
        Preon32Helper helper = new Preon32Helper(hostPort[0] + ":" + hostPort[1], "board");
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        try {
            helper.run("printInfo");
        } finally {
            System.setOut(out);
            // close runs in finally so the helper's connection is released even if run throws.
            helper.close();
        }
        assertTrue(o.toString().contains("uid="));
    }
}
