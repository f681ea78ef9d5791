package bus;

import com.melrarex.driver.i2c.I2C;

/**
 * I2C bus stand-in (the board's I2C peripheral and its chips are not here): each slave address has
 * a 256-byte register file. A write's first byte sets the register pointer and the rest is stored
 * from there; reads return bytes from the pointer on. A chip's answer to a command byte is put at
 * that "register" by the caller.
 */
public class MemI2C implements I2C {

    private final byte[][] regs = new byte[128][];
    private final int[] pointer = new int[128];
    private boolean opened;

    /** The register file of a slave address. */
    public byte[] regs(int slaveAddr) {
        if (regs[slaveAddr] == null) {
            regs[slaveAddr] = new byte[256];
        }
        return regs[slaveAddr];
    }

    public void open(int dataRate) {
        opened = true;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    public void setRepeatedStart(boolean enabled) {
    }

    public int read(int slaveAddr) {
        byte[] b = new byte[1];
        read(slaveAddr, b, 0, 1);
        return b[0] & 0xFF;
    }

    public int read(int slaveAddr, byte[] rxBuffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            rxBuffer[offset + i] = regs(slaveAddr)[pointer[slaveAddr]];
            pointer[slaveAddr] = (pointer[slaveAddr] + 1) & 0xFF;
        }
        return length;
    }

    public int read(int slaveAddr, byte[] rxBuffer) {
        return read(slaveAddr, rxBuffer, 0, rxBuffer.length);
    }

    public void write(int slaveAddr, int data) {
        write(slaveAddr, new byte[] { (byte) data }, 0, 1);
    }

    public void write(int slaveAddr, byte[] buffer, int offset, int length) {
        if (length == 0) {
            return;
        }
        int p = buffer[offset] & 0xFF;
        for (int i = 1; i < length; i++) {
            regs(slaveAddr)[p] = buffer[offset + i];
            p = (p + 1) & 0xFF;
        }
        pointer[slaveAddr] = buffer[offset] & 0xFF;
    }

    public void write(int slaveAddr, byte[] buffer) {
        write(slaveAddr, buffer, 0, buffer.length);
    }

    public void acquireLock() {
    }

    public void releaseLock() {
    }
}
