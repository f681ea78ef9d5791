/*
 * Drives the STM32 serial bootloader protocol over a DataConnection. enter() sends the 0x7F sync
 * byte, and each command goes out as its code followed by the code's complement, then the device
 * must answer ACK. The first call that checks whether a command is supported lazily issues GET and
 * caches the supported command list and the bootloader version in the instance. The public read,
 * write and verify methods split a range into 256-byte transfers, and further methods return IDs,
 * flash size, the unique ID and protection status.
 */
package com.melrarex.commander.toolsets.preon32;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.ProgressListener;

import java.io.IOException;

/**
 * STM32 Bootloader
 */
public class STM32Loader {

    // ---------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------

    public static class UnsupportedCommandException extends IOException {

        /**
         * Command code that was missing from the list the device reported in its GET reply.
         */
        public int cmd;

        public UnsupportedCommandException(int cmd) {
            super("Command " + cmd + " not supported");
            this.cmd = cmd;
        }

    }

    public static class NoAckException extends IOException {

        /**
         * Byte read where ACK was expected; it can be NACK (0x1F) or any other value.
         */
        public int lastValue;

        public NoAckException(int lastValue) {
            super("Operation not acknowleged: " + lastValue);
            this.lastValue = lastValue;
        }

    }

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private final int ACK = 0x79;

    /**
     * ACK (0x79) and NACK (0x1F) are the device's reply bytes. waitAck accepts only ACK, while
     * findAck skips other bytes until it sees one of these two.
     */
    private final int NACK = 0x1F;

    private static final int CMD_GET = 0x00;

    private static final int CMD_GET_VERSION = 0x01;

    private static final int CMD_GET_ID = 0x02;

    private static final int CMD_READ_MEMORY = 0x11;

    private static final int CMD_GO = 0x21;

    private static final int CMD_WRITE_MEMORY = 0x31;

    private static final int CMD_ERASE = 0x43;

    private static final int CMD_EXTENDED_ERASE = 0x44;

    private static final int CMD_WRITE_PROTECT = 0x63;

    private static final int CMD_WRITE_UNPROTECT = 0x73;

    private static final int CMD_READ_PROTECT = 0x82;

    private static final int CMD_READ_UNPROTECT = 0x92;

    //
    // Chip IDs (PIDs)
    //

    public static final int PID_LOW_DENSITY = 0x412;

    /**
     * Same form that getPID returns, with the two ID bytes joined big-endian, so the bytes 0x04
     * and 0x14 give 0x414.
     */
    public static final int PID_MEDIUM_DENSITY = 0x410;

    public static final int PID_HIGH_DENSITY = 0x414;

    public static final int PID_CONNECTIVITY_LINE = 0x418;

    public static final int PID_MEDIUM_DENSITY_VALUE_LINE = 0x420;

    public static final int PID_HIGH_DENSITY_VALUE_LINE = 0x428;

    public static final int PID_XL_DENSITY = 0x430;

    /**
     * Largest transfer per read or write command, because the length goes out as the single byte
     * N-1: 256 is sent as 255.
     */
    private static final int BLOCK_SIZE = 256;

    // ---------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------

    private DataConnection con;

    /**
     * Set only after cmdGet returns normally, so a GET that throws is tried again on the next
     * support check.
     */
    private boolean isInitialized;

    /**
     * Raw command codes from the GET reply; null until initDevice has run.
     */
    private byte[] supportedCmds;

    /**
     * Filled by GET and overwritten by each GET_VERSION reply.
     */
    private int bootloaderVersion;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public STM32Loader(DataConnection con) {
        this.con = con;
    }

    // ---------------------------------------------------------------------
    // Instance Methods
    // ---------------------------------------------------------------------

    private void waitAck() throws IOException {
        // Reads exactly one byte, so any extra byte the device sends stays in the stream for the
        // next read.
        int c = con.read();
        if (c != ACK) {
            throw new NoAckException(c);
        }
    }

    /**
     * Discards bytes until ACK or NACK arrives, so stray bytes before the reply to the sync byte
     * are skipped; NACK ends the loop with a NoAckException.
     */
    private void findAck() throws IOException {
        int c;
        do {
            c = con.read();
            if (c == ACK) {
                return;
            }
        } while (c != NACK);
        throw new NoAckException(c);
    }

    public void enter() throws IOException {
        // Sync byte that starts the bootloader session; the reply is matched with findAck rather
        // than waitAck.
        con.write(0x7F);
        con.flush();
        findAck();
    }

    //
    // Command initialization
    //

    private void initDevice() throws IOException {
        // Lazy one-time GET, so the supported-command cache is filled before any lookup reads
        // supportedCmds.
        if (!isInitialized) {
            cmdGet();
            isInitialized = true;
        }
    }

    //
    // Command sequence
    //

    private void seq(int cmd) throws IOException {
        // Every frame is a byte plus its complement, e.g. 0x11 goes out as 0x11 0xEE. The same
        // framing is reused for length bytes and erase codes.
        con.write(cmd);
        con.write(cmd ^ 0xFF);
        con.flush();
        waitAck();
    }

    //
    // Generic command
    //

    private void cmdGeneric(int cmd) throws IOException {
        seq(cmd);
    }

    //
    // Command: Get supported Commands
    //

    private void cmdGet() throws IOException {
        cmdGeneric(CMD_GET);
        // Reply layout: count n, version byte, n command codes, then a final ACK that must be
        // consumed before the next command.
        int n = con.read();
        bootloaderVersion = con.read();
        supportedCmds = new byte[n];
        con.readFully(supportedCmds);
        waitAck();
    }

    //
    // Check if command is supported
    //

    private boolean isCmdSupported(int cmd) throws IOException {
        initDevice();
        for (byte c : supportedCmds) {
            // Masking makes codes of 0x80 and above, such as CMD_READ_PROTECT, compare as unsigned
            // values.
            if (((c & 0xFF) == cmd)) {
                return true;
            }
        }
        return false;
    }

    private void ensureCmdSupported(int cmd) throws IOException {
        if (isCmdSupported(cmd)) {
            return;
        }
        throw new UnsupportedCommandException(cmd);
    }

    //
    // Command: Get Version & Read Protection Status
    //

    private byte[] cmdGetVersion() throws IOException {
        ensureCmdSupported(CMD_GET_VERSION);
        cmdGeneric(CMD_GET_VERSION);
        // Version byte, then the two bytes returned by getReadProtectDisableStatus and
        // getReadProtectEnableStatus.
        byte[] version = new byte[3];
        con.readFully(version);
        waitAck();
        bootloaderVersion = version[0] & 0xFF;
        return version;
    }

    //
    // Command: Get ID
    //

    private byte[] cmdGetId() throws IOException {
        ensureCmdSupported(CMD_GET_ID);
        cmdGeneric(CMD_GET_ID);
        // The first byte is the count minus one, so 1 gives a two-byte ID.
        byte[] id = new byte[con.read() + 1];
        con.readFully(id);
        waitAck();
        return id;
    }

    //
    // CRC of 4 Byte Integer
    //

    private int crcOfAddr(int addr) {
        // XOR of the four address bytes, e.g. 0x08000000 gives 0x08 and 0x1FFFF7E0 gives
        // 0x1F^0xFF^0xF7^0xE0.
        return ((addr >> 24) & 0xFF) ^ ((addr >> 16) & 0xFF) ^ ((addr >> 8) & 0xFF) ^ ((addr >> 0) & 0xFF);
    }

    //
    // Command: Read Memory
    //

    private void cmdRead(int addr, byte[] data, int offset, int len) throws IOException {
        ensureCmdSupported(CMD_READ_MEMORY);
        cmdGeneric(CMD_READ_MEMORY);
        // The address is sent big-endian with its XOR checksum and must be ACKed before the length
        // is sent.
        con.write32BE(addr);
        con.write(crcOfAddr(addr));
        con.flush();
        waitAck();
        // Length frame N-1 plus complement; len must be 1..256, and 256 is sent as 0xFF 0x00.
        seq(len - 1);
        // The data follows directly with no trailing ACK.
        con.readFully(data, offset, len);
    }

    //
    // Command: Write Memory
    //

    private void cmdWrite(int addr, byte[] data, int offset, int len) throws IOException {
        ensureCmdSupported(CMD_WRITE_MEMORY);
        cmdGeneric(CMD_WRITE_MEMORY);
        con.write32BE(addr);
        con.write(crcOfAddr(addr));
        con.flush();
        waitAck();
        // Write data to connection
        int crc = computeCRC(data, offset, len);
        // Pads to a multiple of four, e.g. len 5 gives padding 3 and size 7, while len 256 gives
        // padding 0 and size 255.
        int padding = (4 - len % 4) % 4; // padding to 4 Byte alignment
        int size = len + padding - 1; // size will be increased by padding
        con.write(size);
        con.write(data, offset, len);
        // Write padding to connection
        for (int i = 0; i < padding; i++) {
            con.write(0xFF);
            crc ^= 0xFF;
        }
        // The checksum covers the size byte as well as the data and padding.
        con.write(crc ^ size);
        con.flush();
        // This ACK confirms that the device accepted and wrote the block.
        waitAck();
    }

    //
    // Command: Erase Memory
    //

    private void cmdErase() throws IOException {
        ensureCmdSupported(CMD_ERASE);
        cmdGeneric(CMD_ERASE);
        // Sends code 0xFF with complement 0x00 as the erase argument.
        seq(0xFF);
    }

    // ---------------------------------------------------------------------
    // Main Methods
    // ---------------------------------------------------------------------

    public void erase() throws IOException {
        cmdErase();
    }

    public void read(int addr, byte[] data, int offset, int len) throws IOException {

        // ORing the three ints is negative exactly when any of them is negative; offset+len must
        // also fit inside data.
        if ((data == null) || ((addr | offset | len) < 0) || (offset + len > data.length)) {
            throw new IllegalArgumentException();
        }

        // e.g. len 600 gives full 2 and part 88, so reads go to addr, addr+256 and addr+512.
        int full = len / BLOCK_SIZE;
        int part = len % BLOCK_SIZE;

        for (int i = 0; i < full; i++) {
            cmdRead(addr, data, offset, BLOCK_SIZE);
            addr += BLOCK_SIZE;
            offset += BLOCK_SIZE;
            len -= BLOCK_SIZE;
        }

        if (part > 0) {
            cmdRead(addr, data, offset, part);
        }
    }

    private void progressUpdate(ProgressListener listener, int current, int max) {
        if (listener != null) {
            listener.update(current, max);
        }
    }

    public void write(int addr, byte[] data, int offset, int len, ProgressListener listener) throws IOException {

        if ((data == null) || ((addr | offset | len) < 0) || (offset + len > data.length)) {
            throw new IllegalArgumentException();
        }

        int cur = 0;
        int max = len;

        int full = len / BLOCK_SIZE;

        for (int i = 0; i < full; i++) {
            cmdWrite(addr, data, offset, BLOCK_SIZE);
            addr += BLOCK_SIZE;
            offset += BLOCK_SIZE;
            len -= BLOCK_SIZE;
            // Progress counts bytes written so far against the total: 256, 512 and so on.
            cur = (i + 1) * BLOCK_SIZE;
            progressUpdate(listener, cur, max);
        }

        // After the loop len holds the remainder below 256; len 0 sends nothing and reports no
        // progress.
        if (len > 0) {
            cmdWrite(addr, data, offset, len);
            progressUpdate(listener, max, max);
        }
    }

    public void verify(int addr, byte[] data, int offset, int len, ProgressListener listener) throws IOException {

        if ((data == null) || ((addr | offset | len) < 0) || (offset + len > data.length)) {
            throw new IllegalArgumentException();
        }

        int cur = 0;
        int max = len;

        int full = len / BLOCK_SIZE;

        // Reused for every block, so only the first len bytes are compared in the final partial
        // block.
        byte[] tmpData = new byte[BLOCK_SIZE];

        for (int i = 0; i < full; i++) {
            cmdRead(addr, tmpData, 0, BLOCK_SIZE);
            if (!compare(data, offset, tmpData, 0, BLOCK_SIZE)) {
                // Reports the start address of the 256-byte block, not the first differing byte.
                throw new RuntimeException("Verify error at: " + addr);
            }
            addr += BLOCK_SIZE;
            offset += BLOCK_SIZE;
            len -= BLOCK_SIZE;
            cur = (i + 1) * BLOCK_SIZE;
            progressUpdate(listener, cur, max);
        }

        if (len > 0) {
            cmdRead(addr, tmpData, 0, len);
            if (!compare(data, offset, tmpData, 0, len)) {
                throw new RuntimeException("Verify error at: " + addr);
            }
            progressUpdate(listener, max, max);
        }
    }

    public int getPID() throws IOException {
        byte[] id = cmdGetId();
        // Uses only the first two ID bytes, big-endian.
        return ((id[0] & 0xFF) << 8) | (id[1] & 0xFF);
    }

    public int getFlashSize() throws IOException {
        initDevice();
        byte[] data = new byte[2];
        // Only a two-byte read at this fixed address; initDevice above fills the command cache
        // first.
        cmdRead(0x1FFFF7E0, data, 0, 2);
        // Two bytes little-endian in KiB, e.g. 0x80 0x00 gives 128 * 1024 = 131072.
        return (((data[1] & 0xFF) << 8) | (data[0] & 0xFF)) * 1024;
    }

    public int getFlashBaseAddr() throws IOException {
        // Fixed values; this method and the two below send nothing to the device.
        return 0x08000000;
    }

    public int getOptionBytesBaseAddr() throws IOException {
        return 0x1FFFF800;
    }

    public int getOptionByteCount() throws IOException {
        return 8;
    }

    public String getUID() throws IOException {
        byte[] data = new byte[12];
        cmdRead(0x1FFFF7E8, data, 0, data.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Bytes are taken last to first; adding 0x100 and dropping the first digit keeps two
            // hex digits, e.g. 0x0A becomes "10a" and then "0a".
            sb.append(Integer.toString((data[data.length - 1 - i] & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString().toUpperCase();
    }

    public int getBootloaderVersion() throws IOException {
        // Returns the value from GET, unless a GET_VERSION reply has since replaced it.
        initDevice();
        return bootloaderVersion;
    }

    public int getReadProtectDisableStatus() throws IOException {
        byte[] version = cmdGetVersion();
        // The byte is widened with its sign, so values of 0x80 and above come back negative.
        return version[1];
    }

    public int getReadProtectEnableStatus() throws IOException {
        byte[] version = cmdGetVersion();
        return version[2];
    }

    // ---------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------

    private int computeCRC(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = 0, j = offset; i < length; i++, j++) {
            // Plain XOR of unsigned bytes; an empty range gives 0.
            crc ^= data[j] & 0xFF;
        }
        return crc;
    }

    private boolean compare(byte[] data1, int offset1, byte[] data2, int offset2, int len) {
        for (int i = 0, j = offset1, k = offset2; i < len; i++, j++, k++) {
            // Stops at the first mismatch; zero length compares as equal.
            if (data1[j] != data2[k]) {
                return false;
            }
        }
        return true;
    }

    public void writeUnprotect() throws IOException {
        ensureCmdSupported(CMD_WRITE_UNPROTECT);
        cmdGeneric(CMD_WRITE_UNPROTECT);
        // Second ACK, sent by the device after the operation itself, following the ACK that seq
        // consumed for the command.
        waitAck();
    }

    public void readUnprotect() throws IOException {
        ensureCmdSupported(CMD_READ_UNPROTECT);
        cmdGeneric(CMD_READ_UNPROTECT);
        waitAck();
    }

    public void readProtect() throws IOException {
        ensureCmdSupported(CMD_READ_PROTECT);
        cmdGeneric(CMD_READ_PROTECT);
        waitAck();
    }

}
