package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.onewire.OneWire;
import com.melrarex.driver.onewire.OneWireException;

/*
 * The DS1820 driver class implements the functionality to control a 
 * DS1820 or DS18S20 connected to a 1-wire bus. 
 * 
 * Without a ROM id the use of the 1-wire bus is restricted to a single child
 * device, because Skip ROM is used to address it.
 */

public class DS1820 implements DeviceDriver {

    //--- Constants ------------------------------------------------------------------------------

    public static final int NUM_SCRATCH_PAD_BYTES = 9;

    /* one-wire family code */
    public static final int FAMILY_CODE = 0x10;

    /* one-wire commands */
    public static final int CMD_READ_ROM = 0x33;
    public static final int CMD_MATCH_ROM = 0x55;
    public static final int CMD_SEARCH_ROM = 0xF0;
    public static final int CMD_ALARM_SEARCH = 0xEC;
    public static final int CMD_SKIP_ROM = 0xCC;

    /* ds1820 commands */
    public static final int CMD_WRITE_SCRATCH_PAD = 0x4E;
    public static final int CMD_READ_SCRATCH_PAD = 0xBE;
    public static final int CMD_CONVERT_TEMPERATURE = 0x44;

    /** Time to wait for a temperature conversion in ms */
    public static final int TEMPERATURE_CONVERSION_TIME = 750;

    //--- Members --------------------------------------------------------------------------------

    private OneWire wire;

    /** rom id of DS1820, 0 used for skip rom */
    private long romId;

    //--- Constructor ----------------------------------------------------------------------------

    public DS1820(OneWire wire) {
        // Passing 0 selects Skip ROM, so this driver can only talk to a single device on the bus.
        this(wire, 0);
    }

    public DS1820(OneWire wire, long romId) {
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
     * @return ROM identifier of the DS1820
     * 
     * @throws OneWireException
     */
    public long readROM() throws OneWireException {
        wire.reset();
        wire.write(CMD_READ_ROM);
        long code = 0;
        for (int i = 0; i < 8; i++) {
            // Bytes arrive least significant first, so byte i fills bits 8*i to 8*i+7 of the
            // result.
            code |= (((long) wire.read()) << (8 * i));
        }
        return code;
    }

    private void writeMatchRom() throws OneWireException {
        // Send Match Rom command
        wire.reset();
        wire.write(CMD_MATCH_ROM);
        for (int i = 0; i < 8; i++) {
            // Sends romId low byte first, the same order readROM assembles it in, so a value
            // returned by readROM can be passed to the constructor unchanged.
            wire.write((int) (romId >> (8 * i)));
        }
    }

    private void writeSkipRom() throws OneWireException {
        wire.reset();
        wire.write(CMD_SKIP_ROM);
    }

    private void matchSkipRom() throws OneWireException {
        // A romId of 0 always means Skip ROM. Skip ROM addresses every device at once, so that
        // mode only works with one device on the bus.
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
        // Only 1 to 9 bytes are accepted. Anything else throws IllegalArgumentException before the
        // bus is touched.
        if ((numBytes > 0) && (numBytes <= NUM_SCRATCH_PAD_BYTES)) {
            byte[] data = new byte[numBytes];
            matchSkipRom();
            wire.write(CMD_READ_SCRATCH_PAD);
            for (int i = 0; i < numBytes; i++) {
                data[i] = (byte) wire.read();
            }
            // Resetting ends the read early when fewer than 9 bytes were taken. It also leaves the
            // bus ready for the next command.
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
     * temperature register in the scratchpad memory and the DS1820 returns to
     * its low-power.
     * 
     * @throws OneWireException
     */
    public void startTemperatureConversion() throws OneWireException {
        // Returns as soon as the command is sent. Callers must wait TEMPERATURE_CONVERSION_TIME ms
        // before reading the result.
        matchSkipRom();
        wire.write(CMD_CONVERT_TEMPERATURE);
    }

    /**
     * Read Scratch Pad Command
     * 
     * This method reads the first 2 bytes of the scratchpad.
     * First the master sends the match rom command followed by the 64-bit ROM identifier,
     * or the skip rom command.
     * With the DS1820, the master can then read the contents of the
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

        // Byte 0 (low) and byte 1 (high) form a signed count of half degrees. For example, 0x0032
        // = 50 gives 25.0, and 0xFFFF = -1 gives -0.5.
        return (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8)) / 2.0f;
    }

    /**
     * Read Scratch Pad Command
     * 
     * This method reads the scratchpad and increase temperature resolution of 0.1°C.
     * 
     * @return temperature in degrees celsius
     * @throws OneWireException 
     */
    public float readTemperatureHighRes() throws OneWireException {
        // All 9 bytes are needed because bytes 6 and 7 hold the remaining count and the count per
        // degree.
        byte[] data = this.readScratchPad(9);

        int tempRead = data[0] & 0xFF;
        int tempSign = data[1] & 0xFF;

        int countRemain = data[6] & 0xFF;
        int countPerC = data[7] & 0xFF;

        // The shift drops the half-degree bit, rounding toward minus infinity. For example, raw
        // 0x0032 gives 25; with remain 12 and per-degree count 16, 25 - 0.25 + 4/16 = 25.0. A
        // per-degree count of 0 yields infinity or NaN, not an exception.
        return (float) ((float) ((short) (tempRead | (tempSign << 8)) >> 1) - 0.25 + (float) (countPerC - countRemain)
                / countPerC);
    }

}
