package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.onewire.OneWire;
import com.melrarex.driver.onewire.OneWireException;

/*
 * The DS1825 driver class implements the functionality to control a 
 * DS1825 connected to a 1-wire bus. 
 * 
 * Without a ROM id the use of the 1-wire bus is restricted to a single child
 * device, because there is no way to identify the different devices via Search ROM.
 */

public class DS1825 implements DeviceDriver {

    //--- Constants ------------------------------------------------------------------------------

    public static final int NUM_SCRATCH_PAD_BYTES = 9;

    /* one-wire family code */
    public static final int FAMILY_CODE = 0x3B;

    /* one-wire commands */
    public static final int CMD_READ_ROM = 0x33;
    public static final int CMD_MATCH_ROM = 0x55;
    public static final int CMD_SKIP_ROM = 0xCC;

    /* ds1825 commands */
    public static final int CMD_WRITE_SCRATCH_PAD = 0x4E;
    public static final int CMD_READ_SCRATCH_PAD = 0xBE;
    public static final int CMD_CONVERT_TEMPERATURE = 0x44;

    /** Time to wait for a temperature conversion in ms */
    public static final int TEMPERATURE_CONVERSION_TIME = 750;

    //--- Members --------------------------------------------------------------------------------

    private OneWire wire;

    /** rom id of DS1825, 0 used for skip rom */
    private long romId;

    //--- Constructor ----------------------------------------------------------------------------

    public DS1825(OneWire wire) {
        // Passing 0 selects Skip ROM, so only one device may be on the bus.
        this(wire, 0);
    }

    public DS1825(OneWire wire, long romId) {
        this.wire = wire;
        this.romId = romId;
    }

    //--- DeviceDriver ---------------------------------------------------------------------------

    public void open() throws Exception {
        if (!wire.isOpened()) {
            wire.open(0);
        }
    }

    @Override
    public boolean isOpened() throws Exception {
        return wire.isOpened();
    }

    @Override
    public void close() throws Exception {
    }

    /**
     * This command can only be used when there is one 1-Wire device on the
     * bus. When there is more than one slave present on the bus, a data
     * collision will occur when all devices attempt to transmit simultaneously
     * (open drain).
     * 
     * @return ROM identifier of the DS1825
     * 
     * @throws OneWireException
     */
    public long readROM() throws OneWireException {
        wire.reset();
        wire.write(CMD_READ_ROM);
        long code = 0;
        for (int i = 0; i < 8; i++) {
            code |= (((long) wire.read()) << (8 * i));
        }
        return code;
    }

    private void writeMatchRom() throws OneWireException {
        // Send Match Rom command
        wire.reset();
        wire.write(CMD_MATCH_ROM);
        for (int i = 0; i < 8; i++) {
            // Low byte first, matching the byte order readROM builds, so its result can be passed
            // straight in.
            wire.write((int) (romId >> (8 * i)));
        }
    }

    private void writeSkipRom() throws OneWireException {
        wire.reset();
        wire.write(CMD_SKIP_ROM);
    }

    private void matchSkipRom() throws OneWireException {
        // A romId of 0 is reserved for Skip ROM, which addresses all devices together.
        if (romId != 0) {
            this.writeMatchRom();
        } else {
            this.writeSkipRom();
        }
    }

    /**
     * Reads the first 2, 3, 4, 5,…, 8 or 9 bytes of the Scratch Pad.
     * The 1-wire bus is reset after reading.
     *
     * @param numBytes number of bytes to read from the scratchpad
     * @return the scratchpad
     * @throws OneWireException
     */
    public byte[] readScratchPad(int numBytes) throws OneWireException {
        // Accepts 1 to 9 bytes only. Otherwise it throws IllegalArgumentException without bus
        // traffic.
        if ((numBytes > 0) && (numBytes <= NUM_SCRATCH_PAD_BYTES)) {
            byte[] data = new byte[numBytes];
            matchSkipRom();
            wire.write(CMD_READ_SCRATCH_PAD);
            for (int i = 0; i < numBytes; i++) {
                data[i] = (byte) wire.read();
            }
            // The reset ends a partial read and readies the bus for the next command.
            wire.reset();
            return data;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Temperature Conversion Start
     * 
     * This command initiates a single temperature conversion. Following the
     * conversion, the resulting thermal data is stored in the 2-byte
     * temperature register in the scratchpad memory and the DS1825 returns to
     * its low-power.
     * 
     * A strong pull-up is enabled after the command is written.
     * 
     * @throws OneWireException
     */
    public void startTemperatureConversion() throws OneWireException {
        matchSkipRom();
        // Must be armed before the command byte is written, because it applies after the next
        // write. Swapping these lines would miss the conversion command.
        this.wire.setStrongPullUpAfterWrite();
        wire.write(CMD_CONVERT_TEMPERATURE);
    }

    /**
     * Read Scratch Pad Command
     * 
     * This method reads the first 2 bytes of the scratchpad.
     * First the master sends the match rom command followed by the 64-bit ROM identifier,
     * or the skip rom command.
     * With the DS1825, the master can then read the contents of the
     * scratchpad beginning with the least significant bit of byte 0.
     *
     * Byte 0 and byte 1 contain the least and the most significant bytes
     * of the temperature register, respectively.
     * 
     * @return temperature in degrees celsius
     * @throws OneWireException 
     */
    public float readTemperature() throws OneWireException {
        byte[] data = this.readScratchPad(2);

        // Two bytes are enough for the temperature, but this array cannot be passed to
        // scratchPadToAddr, which needs byte 4.
        return this.scratchPadToTemperature(data);
    }

    /**
     * The data array needs at least 2 bytes. Bytes 0 and 1 form a signed count of 1/16 degree, so
     * 0x0191 = 401 gives 25.0625 and 0xFF5E = -162 gives -10.125.
     */
    public float scratchPadToTemperature(byte[] data) {
        return (float) ((short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8))) / 16.0f;
    }

    /**
     * Get DS1825's address bits to identify devices
     * 
     * @param data byte array containing scratchpad
     * @return 4 address bits
     */
    public int scratchPadToAddr(byte[] data) {
        // Requires at least 5 bytes of scratchpad, otherwise an ArrayIndexOutOfBoundsException is
        // thrown. Only the low 4 bits of byte 4 are returned, giving 0 to 15.
        return (data[4] & 0x0F);
    }
}
