package com.melrarex.driver.i2c;

import static org.junit.Assert.*;

import org.junit.Test;

import bus.MemGPIO;

/** SoftI2C over two open-drain pins; a slave that acknowledges every byte. */
public class SoftI2CTest {

    final int[] clocks = { 0 };
    final StringBuilder bits = new StringBuilder();

    final MemGPIO sda = new MemGPIO() {
        public int get() {
            // Clock 1 is the start's rise, so clocks 10, 19 and 28 carry the ninth bit of each
            // byte; on those the slave pulls SDA low.
            boolean ackClock = clocks[0] > 1 && (clocks[0] - 1) % 9 == 0;
            return ackClock && slavePresent ? 0 : super.get();
        }
    };

    boolean slavePresent = true;

    final MemGPIO scl = new MemGPIO() {
        public void set(int v) {
            // Counts rising edges only and logs the level the master drives, so the slave's ack
            // never shows in the bits.
            if (v == 1 && level() == 0) {
                clocks[0]++;
                bits.append(sda.level());
            }
            super.set(v);
        }
    };

    @Test
    public void writesBytesMsbFirstAndSeesTheAck() throws Exception {
        sda.drive(1);
        scl.drive(1);
        SoftI2C i2c = new SoftI2C(sda, scl);
        i2c.open(I2C.DATA_RATE_400);
        clocks[0] = 0;
        bits.setLength(0);
        scl.set(0); // count from here: the first rise of the clock is the start's
        i2c.write(0x50, new byte[] { (byte) 0xA5, 0x3C });
        // start, address 0x50 write, ack, 0xA5, ack, 0x3C, ack, stop
        assertEquals("1" + "10100000" + "1" + "10100101" + "1" + "00111100" + "1" + "0", bits.toString());

        slavePresent = false;
        try {
            // With no slave present, nobody pulls SDA low on the address's ninth bit.
            i2c.write(0x50, 1);
            fail();
        } catch (I2CException e) {
            assertEquals(SoftI2C.ERROR_TX_ADDR_NACK, e.getErrorCode());
        }

        // the NACK ended in a STOP, so the next transfer starts afresh; a repeated start then
        // takes the place of the STOP
        slavePresent = true;
        for (boolean repeated : new boolean[] { false, true }) {
            clocks[0] = 0;
            bits.setLength(0);
            scl.set(0);
            i2c.setRepeatedStart(repeated);
            i2c.write(0x50, 0x3C);
            // The last bit is the final rise: SDA is low for a STOP and high before a repeated
            // start.
            assertEquals("1" + "10100000" + "1" + "00111100" + "1" + (repeated ? "1" : "0"),
                    bits.toString());
        }
    }
}
