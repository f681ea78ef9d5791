package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;
import com.melrarex.vm.VM;

/**
 * Subclasses must provide close(). With bufferSize of 0 or less the buffer stays null, and every
 * method that uses or locks it throws NullPointerException.
 */
public abstract class I2CDeviceDriver implements DeviceDriver {

    // --- Members ------------------------------------------------------------

    protected I2C i2c;
    protected int slaveAddr;
    protected byte[] buffer;
    protected boolean repeatedStartOnRead;

    // --- Constructor --------------------------------------------------------

    /**
     * Create new I2C driver. Initializes the buffer only if <code>bufferSize</code> is positive. The
     * size of the internal buffer depends on the device. The property {@link #repeatedStartOnRead}
     * specifies if read operations on the driver use a repeated start or not. The default value for
     * that property is <code>false</code>.
     * 
     * @param i2c
     *            the I2C interface
     * @param slaveAddr
     *            the 7-bit I2C address
     * @param bufferSize
     *            the buffer size of this driver
     */
    protected I2CDeviceDriver(I2C i2c, int slaveAddr, int bufferSize) {
        this.i2c = i2c;
        this.slaveAddr = slaveAddr;

        if (bufferSize > 0) {
            this.buffer = new byte[bufferSize];
        }
    }

    /**
     * Configure if repeated starts should be used for read operations.
     * 
     * @param use
     *            <code>true</code> if repeated start mode should be used
     */
    protected void enableRepeatedStartMode(boolean use) {
        this.repeatedStartOnRead = use;
    }

    protected byte[] getBuffer() {
        return this.buffer;
    }

    // --- DeviceDriver -------------------------------------------------------

    public void open() throws I2CException {

        if (!i2c.isOpened()) {
            // An already open bus is left at whatever setting it was opened with.
            i2c.open(I2C.DATA_RATE_100);
        }
    }

    public boolean isOpened() throws I2CException {
        return i2c.isOpened();
    }

    // --- Device

    /**
     * Write value to register using the internal buffer.
     * 
     * @param reg
     *            the register address
     * @param value
     *            the value
     * @throws I2CException
     */
    public void write(int reg, int value) throws I2CException {
        // This locks the same buffer monitor subclasses use around multi-step buffer work, so
        // their sequences are not interleaved with this write.
        synchronized (buffer) {
            buffer[0] = (byte) reg;
            buffer[1] = (byte) value;
            i2c.write(slaveAddr, buffer, 0, 2);
        }
    }

    /**
     * Write the first <code>len</code> bytes of the internal buffer to the device.
     * 
     * @throws I2CException
     */
    protected void write(int len) throws I2CException {
        // There is no locking here. Callers must hold the buffer lock and put the start register
        // in buffer[0].
        i2c.write(slaveAddr, buffer, 0, len);
    }

    /**
     * Write a masked value to a register. The bits specified by <code>mask</code> from
     * <code>value</code> and shifted to the left for <code>shift</code> bits are written to a register.
     * 
     * @param reg
     *            the register address
     * @param shift
     *            shift to the left for that many bits
     * @param mask
     *            the mask applied to value
     * @param value
     *            the additional masked value
     * @throws I2CException
     */
    public void writeBits(int reg, int shift, int mask, int value) throws I2CException {
        // For example, reg value 0xFF with shift 2, mask 0x7 and value 5 gives 0xE3 | 0x14 = 0xF7.
        // Bits of value outside mask are dropped.
        int regVal = read(reg);
        regVal &= ~(mask << shift);
        regVal |= (value << shift) & (mask << shift);

        write(reg, regVal);
    }

    /**
     * Read a register defined by <code>reg</code> with size of 1 byte
     * 
     * @param reg
     *            the register address
     * @return the value of the register
     * @throws I2CException
     */
    public int read(int reg) throws I2CException {
        try {
            // The bus lock spans the address write and the read, so another driver sharing the bus
            // cannot insert a transfer between them. Repeated start is set every time because
            // other users may change it.
            i2c.acquireLock();
            i2c.setRepeatedStart(this.repeatedStartOnRead);
            i2c.write(slaveAddr, reg);
            return i2c.read(slaveAddr);
        } finally {
            i2c.releaseLock();
        }
    }

    /**
     * Read <code>size</code> bytes from the specified register into the internal buffer.
     * 
     * @param reg
     *            the register address
     * @param size
     *            the number of bytes to be read
     * @throws I2CException
     */
    protected void read(int reg, int size) throws I2CException {
        read(reg, buffer, 0, size);
    }

    protected void read(int reg, byte[] out, int offset, int size) throws I2CException {
        // When the array range is rejected, nothing is read, out is left unchanged and no
        // exception is thrown.
        if (!VM.checkArrayParams(out, offset, size)) {
            return;
        }

        try {
            i2c.acquireLock();
            i2c.setRepeatedStart(this.repeatedStartOnRead);
            i2c.write(slaveAddr, reg);
            i2c.read(slaveAddr, out, offset, size);
        } finally {
            i2c.releaseLock();
        }
    }

    /**
     * Read the masked bits from a register. The masked bits defined by <code>shift</code> and
     * <code>mask</code> are read from the specified register and returned to the caller.
     * 
     * @param reg
     * @param shift
     * @param mask
     * @return the register value shifted right by <code>shift</code> and masked with <code>mask</code>
     * @throws I2CException
     */
    public int readBits(int reg, int shift, int mask) throws I2CException {
        int value = read(reg);
        // An unsigned shift keeps sign bits out. For example, 0x9C with shift 2 and mask 0x7 gives
        // 0x27 & 7 = 7.
        return (value >>> shift) & mask;
    }
}
