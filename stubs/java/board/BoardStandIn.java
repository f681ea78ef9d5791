/*
 * Runs one board thread per rise of DTR, tagged with the generation counter at its start. A DTR
 * fall raises the counter and interrupts that thread, and its next UART read throws Reset, which
 * ends whichever command loop was waiting. Bytes from the newest data connection feed the shared
 * rx queue. send waits up to a second for a data connection and writes nothing if none appears.
 */
package board;

import com.melrarex.commander.misc.ASCII;
import com.melrarex.commander.misc.CRC;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Board stand-in: a plain replacement for a Preon32 board on a serial line, which is not here. It
 * sits behind a remote serial port (the server side of the commander's RemoteSerialPort): a control
 * channel for the port's spec and its modem lines, and a data channel that carries the board's
 * UART. DTR low holds the board in reset; DTR rising starts the VM when RTS is high, else the STM32
 * bootloader. The VM answers the commander's command mode (info, time, modules, properties); the
 * bootloader answers the subset of the STM32 protocol that the commander uses. Flash, modules,
 * properties and clock are kept in memory while it runs. It checks no licence key: a key is kept
 * as the property it is sent as.
 * <p>
 * Start: <code>java -cp target/preon32-1.0.jar board.BoardStandIn [CONTROL_PORT]</code>, then
 * <code>-port=comport://127.0.0.2:CONTROL_PORT/board</code>.
 */
public class BoardStandIn implements ASCII {

    static final int BL_ACK = 0x79, BL_NACK = 0x1F;
    static final int FLASH_BASE = 0x08000000, FLASH_KB = 128;
    static final int SIZE_ADDR = 0x1FFFF7E0, UID_ADDR = 0x1FFFF7E8, OPT_ADDR = 0x1FFFF800;
    static final int RDP_UNPROTECTED = 0xA5;

    /** Thrown into the board's thread when DTR goes low. */
    static class Reset extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private final ServerSocket controlServer;
    private final ServerSocket dataServer;

    // state kept while it runs
    final byte[] flash = new byte[FLASH_KB * 1024];
    final byte[] uid = new byte[12];
    final byte[] optionBytes = new byte[16];
    final List<String> moduleNames = new ArrayList<String>();
    final List<byte[]> modules = new ArrayList<byte[]>();
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    volatile long clockOffset = -System.currentTimeMillis();

    // lines and UART
    private boolean dtr, rts;
    private volatile int generation;
    private Thread boardThread;
    private volatile Socket dataSocket;
    private final LinkedBlockingQueue<Integer> rx = new LinkedBlockingQueue<Integer>();

    public BoardStandIn(int controlPort) throws IOException {
        InetAddress any = InetAddress.getByName("0.0.0.0");
        controlServer = new ServerSocket(controlPort, 50, any);
        dataServer = new ServerSocket(0, 50, any);
        Arrays.fill(flash, (byte) 0xFF);
        for (int i = 0; i < uid.length; i++) {
            uid[i] = (byte) (0x30 + i * 7);
        }
        int[] opt = { RDP_UNPROTECTED, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
        for (int i = 0; i < opt.length; i++) {
            optionBytes[2 * i] = (byte) opt[i];
            optionBytes[2 * i + 1] = (byte) ~opt[i];
        }
    }

    public int getPort() {
        return controlServer.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        BoardStandIn board = new BoardStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        System.out.println("Board stand-in on port " + board.getPort());
        board.start();
        Thread.currentThread().join(); // serves until the process is ended
    }

    /** Serves the control and data channels on daemon threads. */
    public void start() {
        daemon(() -> {
            while (true) {
                Socket s = controlServer.accept();
                daemon(() -> control(s));
            }
        });
        daemon(() -> {
            while (true) {
                Socket s = dataServer.accept();
                s.setTcpNoDelay(true);
                dataSocket = s;
                daemon(() -> {
                    InputStream in = s.getInputStream();
                    for (int b; (b = in.read()) != -1 && dataSocket == s;) {
                        rx.add(b);
                    }
                });
            }
        });
    }

    interface IORunnable {
        void run() throws Exception;
    }

    static void daemon(IORunnable r) {
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Exception e) {
                // connection ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- control channel

    private void control(Socket s) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = s.getOutputStream();
        boolean specSet = false;
        for (String cmd; (cmd = br.readLine()) != null;) {
            String reply = "\n";
            switch (cmd.trim()) {
            case "setSpec":
                br.readLine();
                reply = specSet ? "\n" : dataServer.getLocalPort() + "\n\n";
                specSet = true;
                break;
            case "setDTR":
                setLines(true, rts);
                break;
            case "clearDTR":
                setLines(false, rts);
                break;
            case "setRTS":
                setLines(dtr, true);
                break;
            case "clearRTS":
                setLines(dtr, false);
                break;
            case "close":
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                s.close();
                return;
            case "":
                continue;
            default:
                reply = "!ERROR!\nUnknown command: " + cmd + "\n\n";
            }
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private synchronized void setLines(boolean newDtr, boolean newRts) {
        boolean rising = newDtr && !dtr;
        boolean falling = !newDtr && dtr;
        dtr = newDtr;
        rts = newRts;
        if (falling) {
            generation++;
            if (boardThread != null) {
                boardThread.interrupt();
            }
            boardThread = null;
        }
        if (rising) {
            rx.clear();
            final int gen = generation;
            final boolean vm = rts;
            boardThread = new Thread(() -> {
                try {
                    if (vm) {
                        runVM(gen);
                    } else {
                        runBootloader(gen);
                    }
                } catch (Reset | IOException e) {
                    // held in reset or the line is gone
                }
            });
            boardThread.setDaemon(true);
            boardThread.start();
        }
    }

    // ---------------------------------------------------------------- UART

    private int read(int gen) {
        return read(gen, -1);
    }

    /** Next byte from the line; -1 when timeoutMs (if >= 0) passes first. */
    private int read(int gen, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (gen != generation) {
                throw new Reset();
            }
            try {
                Integer b = rx.poll(50, TimeUnit.MILLISECONDS);
                if (b != null) {
                    return b;
                }
            } catch (InterruptedException e) {
                throw new Reset();
            }
            if (timeoutMs >= 0 && System.currentTimeMillis() > end) {
                return -1;
            }
        }
    }

    private byte[] readBytes(int gen, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) read(gen);
        }
        return b;
    }

    private void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        send(b);
    }

    private synchronized void send(byte[] b) throws IOException {
        long end = System.currentTimeMillis() + 1000;
        while (dataSocket == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new Reset();
            }
        }
        if (dataSocket != null) {
            dataSocket.getOutputStream().write(b);
            dataSocket.getOutputStream().flush();
        }
    }

    // ---------------------------------------------------------------- VM

    /** The commander's CRC-16 of its packets (reflected 0xA001, initial 0xFFFF). */
    static int crc16(byte[] data, int off, int len) {
        return CRC.crc16(0xA001, data, off, len, 0xFFFF);
    }

    /** Reads len bytes and the CRC that follows; null when the CRC does not match. */
    private byte[] readChecked(int gen, int len) {
        byte[] data = readBytes(gen, len);
        int crc = read(gen) | (read(gen) << 8);
        return crc == crc16(data, 0, len) ? data : null;
    }

    private String uidHex() {
        StringBuilder sb = new StringBuilder();
        for (int i = uid.length - 1; i >= 0; i--) {
            sb.append(String.format("%02X", uid[i] & 0xFF));
        }
        return sb.toString();
    }

    private void runVM(int gen) throws IOException {
        send("start\n".getBytes(StandardCharsets.US_ASCII));
        if (read(gen, 1000L) != '^') {
            if (!modules.isEmpty()) {
                send(modules.get(0));
            }
            return;
        }
        while (true) {
            int cmd = read(gen);
            switch (cmd) {
            case 'i':
                send(STX);
                send(("uid=" + uidHex() + "\ntime=" + (System.currentTimeMillis() + clockOffset) + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
                send(ETX);
                break;
            case 't':
                if (read(gen) != STX) {
                    send(NAK);
                    break;
                }
                send(ACK);
                byte[] time = readChecked(gen, 8);
                boolean etx = read(gen) == ETX;
                if (time == null || !etx) {
                    send(NAK);
                    break;
                }
                long t = 0;
                for (int i = 7; i >= 0; i--) {
                    t = (t << 8) | (time[i] & 0xFF);
                }
                clockOffset = t - System.currentTimeMillis();
                send(ACK);
                break;
            case 'o':
                StringBuilder list = new StringBuilder();
                for (int i = 0, offset = 0; i < modules.size(); offset += modules.get(i).length, i++) {
                    list.append(i + " " + moduleNames.get(i) + " " + modules.get(i).length + " " + offset + "\n");
                }
                send(STX);
                send(list.toString().getBytes(StandardCharsets.UTF_8));
                send(ETX);
                break;
            case 'p':
                receiveModule(gen);
                break;
            case 'd':
                int index = read(gen) - '0';
                if (index >= 0 && index < modules.size()) {
                    modules.remove(index);
                    moduleNames.remove(index);
                    send(ACK);
                } else {
                    send(NAK);
                }
                break;
            case 'c':
                modules.clear();
                moduleNames.clear();
                send(ACK);
                break;
            case 's':
                ByteArrayOutputStream name = new ByteArrayOutputStream();
                for (int c; (c = read(gen)) != '\n';) {
                    if (c != ' ' || name.size() > 0) {
                        name.write(c);
                    }
                }
                int m = moduleNames.indexOf(name.toString("UTF-8"));
                if (m < 0) {
                    send(NAK);
                    break;
                }
                send(ACK);
                send(modules.get(m));
                return; // the module runs; command mode is over
            case 'f':
                properties.clear();
                send(ACK);
                break;
            case 'g':
                ByteArrayOutputStream props = new ByteArrayOutputStream();
                write16(props, properties.size());
                for (Map.Entry<String, String> e : properties.entrySet()) {
                    byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8);
                    byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
                    write16(props, k.length);
                    props.write(k);
                    write16(props, v.length);
                    props.write(v);
                }
                send(STX);
                send(props.toByteArray());
                send(ETX);
                break;
            case 'h':
                receiveProperty(gen);
                break;
            default:
                // anything else is ignored, as is '^' again
            }
        }
    }

    static void write16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    private void receiveModule(int gen) throws IOException {
        if (modules.size() >= 10) {
            send(NAK);
            return;
        }
        send(ACK);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (int c; (c = read(gen)) != 0;) {
            header.write(c);
        }
        String name = header.toString("UTF-8");
        header.write(0);
        byte[] len = readBytes(gen, 4);
        header.write(len);
        byte[] h = header.toByteArray();
        int crc = read(gen) | (read(gen) << 8);
        if (crc != crc16(h, 0, h.length)) {
            send(NAK);
            return;
        }
        send(ACK);
        int length = (len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < length) {
            byte[] packet = readChecked(gen, Math.min(256, length - data.size()));
            if (packet == null) {
                send(NAK);
                return;
            }
            data.write(packet);
            send(ACK);
        }
        moduleNames.add(name);
        modules.add(data.toByteArray());
        send(ACK);
    }

    private void receiveProperty(int gen) throws IOException {
        if (read(gen) != 1) {
            send(NAK);
            return;
        }
        send(ACK);
        byte[] header = readChecked(gen, 4);
        if (header == null) {
            send(NAK);
            return;
        }
        send(ACK, ACK);
        int keyLen = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
        int valueLen = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
        byte[] key = readChecked(gen, keyLen);
        if (key == null) {
            send(NAK);
            return;
        }
        send(ACK);
        String k = new String(key, StandardCharsets.UTF_8);
        if (valueLen == 0xFFFF) {
            properties.remove(k);
        } else {
            byte[] value = readChecked(gen, valueLen);
            if (value == null) {
                send(NAK);
                return;
            }
            send(ACK);
            properties.put(k, new String(value, StandardCharsets.UTF_8));
        }
        send(ACK);
    }

    // ---------------------------------------------------------------- STM32 bootloader

    private boolean isReadProtected() {
        return (optionBytes[0] & 0xFF) != RDP_UNPROTECTED;
    }

    /** The memory a range lies in, with the index of addr in it; null outside the known areas. */
    private Object[] memory(int addr, int len) {
        byte[] size = { (byte) FLASH_KB, (byte) (FLASH_KB >> 8) };
        Object[][] areas = { { flash, FLASH_BASE }, { size, SIZE_ADDR }, { uid, UID_ADDR }, { optionBytes, OPT_ADDR } };
        for (Object[] a : areas) {
            long off = (addr & 0xFFFFFFFFL) - (Integer) a[1];
            if (off >= 0 && off + len <= ((byte[]) a[0]).length) {
                return new Object[] { a[0], (int) off };
            }
        }
        return null;
    }

    private int readAddress(int gen) {
        byte[] a = readBytes(gen, 4);
        int sum = a[0] ^ a[1] ^ a[2] ^ a[3];
        return (read(gen) & 0xFF) == (sum & 0xFF)
                ? (a[0] & 0xFF) << 24 | (a[1] & 0xFF) << 16 | (a[2] & 0xFF) << 8 | (a[3] & 0xFF) : -1;
    }

    private void runBootloader(int gen) throws IOException {
        while (read(gen) != 0x7F) {
            // waits for the autobaud byte
        }
        send(BL_ACK);
        while (true) {
            int cmd = read(gen);
            if (read(gen) != (cmd ^ 0xFF)) {
                send(BL_NACK);
                continue;
            }
            switch (cmd) {
            case 0x00: // GET
                // The STM32 bootloader also offers Get Version, Go and Write Protect (0x01, 0x21
                // and 0x63). This list leaves them out, and the default case answers them with a
                // NACK.
                int[] cmds = { 0x00, 0x02, 0x11, 0x31, 0x43, 0x73, 0x82, 0x92 };
                send(BL_ACK, cmds.length, 0x22);
                send(cmds);
                send(BL_ACK);
                break;
            case 0x02: // GET_ID
                send(BL_ACK, 1, 0x04, 0x14, BL_ACK);
                break;
            case 0x11: // READ_MEMORY
                if (isReadProtected()) {
                    send(BL_NACK);
                    break;
                }
                send(BL_ACK);
                int addr = readAddress(gen);
                if (addr == -1) {
                    send(BL_NACK);
                    break;
                }
                send(BL_ACK);
                int n = read(gen);
                boolean nOk = read(gen) == (n ^ 0xFF);
                Object[] mem = memory(addr, n + 1);
                if (mem == null || !nOk) {
                    send(BL_NACK);
                    break;
                }
                send(BL_ACK);
                send(Arrays.copyOfRange((byte[]) mem[0], (Integer) mem[1], (Integer) mem[1] + n + 1));
                break;
            case 0x31: // WRITE_MEMORY
                if (isReadProtected()) {
                    send(BL_NACK);
                    break;
                }
                send(BL_ACK);
                addr = readAddress(gen);
                if (addr == -1) {
                    send(BL_NACK);
                    break;
                }
                send(BL_ACK);
                n = read(gen);
                byte[] data = readBytes(gen, n + 1);
                int sum = n;
                for (byte b : data) {
                    sum ^= b & 0xFF;
                }
                mem = memory(addr, n + 1);
                if (read(gen) != sum || mem == null || mem[0] == uid) {
                    send(BL_NACK);
                    break;
                }
                byte[] target = (byte[]) mem[0];
                for (int i = 0; i <= n; i++) {
                    // flash bits are only cleared by writing; option bytes are rewritten whole
                    int at = (Integer) mem[1] + i;
                    target[at] = target == flash ? (byte) (target[at] & data[i]) : data[i];
                }
                send(BL_ACK);
                break;
            case 0x43: // ERASE (global only)
                send(BL_ACK);
                int pages = read(gen);
                if (pages != 0xFF || read(gen) != 0x00) {
                    send(BL_NACK);
                    break;
                }
                Arrays.fill(flash, (byte) 0xFF);
                send(BL_ACK);
                break;
            case 0x82: // READ_PROTECT
                // The STM32 bootloader resets the chip after this command. Here the loop goes
                // straight on to the next command without a new 0x7F, and the protection only
                // shows as a NACK on later READ_MEMORY and WRITE_MEMORY requests.
                send(BL_ACK);
                optionBytes[0] = 0;
                optionBytes[1] = (byte) 0xFF;
                send(BL_ACK);
                break;
            case 0x92: // READ_UNPROTECT: erases the flash
                // No chip reset follows here, unlike on the STM32 bootloader.
                send(BL_ACK);
                Arrays.fill(flash, (byte) 0xFF);
                optionBytes[0] = (byte) RDP_UNPROTECTED;
                optionBytes[1] = (byte) ~RDP_UNPROTECTED;
                send(BL_ACK);
                break;
            case 0x73: // WRITE_UNPROTECT
                // As above, the STM32 bootloader would reset after this; the loop here keeps
                // serving commands.
                send(BL_ACK);
                for (int i = 8; i < 16; i += 2) {
                    optionBytes[i] = (byte) 0xFF;
                    optionBytes[i + 1] = 0;
                }
                send(BL_ACK);
                break;
            default:
                send(BL_NACK);
            }
        }
    }
}
