/*
 * Runs chip drivers over MemI2C, MemSPI, MemOneWire and MemGPIO. For I2C, regs(address) gives the
 * register array behind a device address, so the test presets what the driver will read and
 * inspects what it wrote. The SPI and 1-Wire buses hand out bytes queued with queue and record
 * sent bytes in written. Each test converts between raw register bytes and values such as time,
 * temperature, voltage and rates.
 */
package com.melrarex.driver.device;

import static org.junit.Assert.*;

import org.junit.Test;

import bus.MemGPIO;
import bus.MemI2C;
import bus.MemOneWire;
import bus.MemSPI;

import com.melrarex.driver.spi.SPI;

/** Chip drivers on the bus stand-ins: the tests put what a chip would hold on the bus. */
public class ChipsTest {

    static {
        System.loadLibrary("preon32vm");
    }

    /**
     * Packs a two-digit decimal into BCD nibbles; for example, 23 gives (2 << 4) | 3 = 0x23, and
     * 12 gives 0x12.
     */
    static int bcd(int v) {
        return (v / 10) << 4 | (v % 10);
    }

    @Test
    public void ds3231StoresAndLoadsTheTime() throws Exception {
        MemI2C i2c = new MemI2C();
        byte[] regs = i2c.regs(DS3231.I2C_ADDR);
        regs[DS3231.REG_SR] = (byte) DS3231.REG_SR_OSF; // oscillator stopped: time not valid
        DS3231 rtc = new DS3231(i2c);
        rtc.open();
        assertFalse(rtc.isDataValid());
        // Index 4 of the value array is the hour, which is what the 12-hour checks below read.
        rtc.storeValues(new short[] { 2105, 7, 14, 3, 23, 59, 30 });
        // Storing values makes the data valid again, so the write cleared the flag that was set
        // above.
        assertTrue(rtc.isDataValid());
        // For the year 2105 the month register holds 7 with bit 0x80 set.
        assertEquals(0x80 | 0x07, regs[DS3231.REG_MONTH] & 0xFF);
        short[] back = new short[7];
        rtc.loadValues(back);
        assertArrayEquals(new short[] { 2105, 7, 14, 3, 23, 59, 30 }, back);

        // 12-hour mode: 12 AM is hour 0, 12 PM hour 12
        regs[DS3231.REG_HOURS] = (byte) (0x40 | bcd(12));
        rtc.loadValues(back);
        // With 0x40 set and 0x20 clear, hour 12 reads as 0.
        assertEquals(0, back[4]);
        regs[DS3231.REG_HOURS] = (byte) (0x60 | bcd(12));
        rtc.loadValues(back);
        assertEquals(12, back[4]);
        regs[DS3231.REG_HOURS] = (byte) (0x60 | bcd(3));
        rtc.loadValues(back);
        // With 0x20 also set, 3 reads as 15, that is 3 plus 12.
        assertEquals(15, back[4]);

        rtc.startTemperatureConversion();
        assertFalse(rtc.isTemperatureConversionFinished());
        regs[DS3231.REG_CR] = 0; // the chip clears CONV when done
        assertTrue(rtc.isTemperatureConversionFinished());
        regs[DS3231.REG_TEMPERATURE] = 0x19;
        regs[DS3231.REG_TEMPERATURE + 1] = 0x40;
        // 0x19 is 25 in the high byte, and the top bits 0x40 of the low byte add a quarter, which
        // gives 25.25.
        assertEquals(25.25f, rtc.readTemperature(), 0);
    }

    @Test
    public void magnetometerModesReachTheirRegisters() throws Exception {
        MemI2C i2c = new MemI2C();
        HMC5883L hmc = new HMC5883L(i2c);
        hmc.setMode(HMC5883L.MODE_ONE_SHOT);
        // The mode lands in register 2 of the device.
        assertEquals(HMC5883L.MODE_ONE_SHOT, i2c.regs(HMC5883L.ADDR)[2]);
        hmc.setMode(HMC5883L.MODE_IDLE);
        assertEquals(HMC5883L.MODE_IDLE, hmc.getMode());
        hmc.setMeasurementMode(HMC5883L.MEASUREMENT_MODE_NEGATIVE_BIAS);
        // The measurement mode sits in the low two bits of register 0.
        assertEquals(2, i2c.regs(HMC5883L.ADDR)[0] & 3);
        hmc.setMeasurementMode(HMC5883L.MEASUREMENT_MODE_POSITIVE_BIAS);
        assertEquals(1, hmc.getMeasurementMode());

        AK8975 ak = new AK8975(i2c, AK8975.ADDR_LL);
        ak.setMode(1);
        ak.enableSelfTestMagField(true);
        assertEquals(0x40, i2c.regs(AK8975.ADDR_LL)[AK8975.REG_ASTC]);
        assertEquals(1, i2c.regs(AK8975.ADDR_LL)[AK8975.REG_CNTL]);
    }

    @Test
    public void adxl375TalksSpiWithItsFlags() throws Exception {
        MemSPI spi = new MemSPI();
        spi.open(0, SPI.BIT_ORDER_MSB_FIRST, SPI.MODE_CPOL_1_CPHA_1);
        MemGPIO cs = new MemGPIO();
        ADXL375 acc = new ADXL375(spi, cs);
        acc.open();
        spi.queue(ADXL375.DEVICE_ID);
        // The queued byte is what the driver reads back as the device id.
        assertEquals(ADXL375.DEVICE_ID, acc.getDevId());
        assertEquals(1, cs.level()); // deselected again
        spi.written.reset();
        acc.setDataFormat(ADXL375.DATA_FORMAT_INT_INVERT | ADXL375.DATA_FORMAT_JUSTIFY);
        // The two flags, 0x20 and 0x04, are combined with 0x0B, which the driver adds itself.
        assertArrayEquals(new byte[] { ADXL375.REG_DATA_FORMAT, 0x20 | 0x04 | 0x0B }, spi.written.toByteArray());
        spi.written.reset();
        acc.readAddr(ADXL375.REG_DATAX0, new byte[6], 0, 6);
        // For a six-byte read the address byte carries 0x80 and 0x40 above the register number.
        assertEquals(0x80 | 0x40 | ADXL375.REG_DATAX0, spi.written.toByteArray()[0] & 0xFF);
    }

    @Test
    public void ds1825MatchesTheRomItRead() throws Exception {
        MemOneWire wire = new MemOneWire();
        DS1825 ds = new DS1825(wire);
        ds.open();
        wire.queue(0x3B, 1, 2, 3, 4, 5, 6, 0x99);
        long rom = ds.readROM();
        // The eight queued bytes become a long, least significant byte first, so 0x3B is the low
        // byte and 0x99 the high one.
        assertEquals(0x990605040302013BL, rom); // the family code is the low byte
        // the ROM read goes back out as it came in when the device is matched
        wire.written.reset();
        wire.queue(0x5E, 0xFF);
        // 0x5E and 0xFF form 0xFF5E, which is -162 in sixteenths of a degree, so -10.125.
        assertEquals(-10.125f, new DS1825(wire, rom).readTemperature(), 0);
        // The driver sends 0x55, then the eight ROM bytes in the order they were read, then 0xBE.
        assertArrayEquals(new byte[] { 0x55, 0x3B, 1, 2, 3, 4, 5, 6, (byte) 0x99, (byte) 0xBE },
                wire.written.toByteArray());
    }

    @Test
    public void ltc2495ChecksItsConfigAndScalesByGain() throws Exception {
        MemI2C i2c = new MemI2C();
        LTC2495 adc = new LTC2495(i2c, 0x14);
        // Each row has one argument out of range: rejection 3, speed 2, gain 8 or rejection -1.
        for (int[] bad : new int[][] { { 3, 0, 0 }, { 0, 2, 0 }, { 0, 0, 8 }, { -1, 0, 0 } }) {
            try {
                adc.setConfig(bad[0], bad[1], bad[2]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        adc.setVoltages(4.096f, 0);
        adc.setConfig(LTC2495.REJECTION_50, LTC2495.SPEED_NORMAL, LTC2495.GAIN_1);
        // With a reference of 4.096, a reading of 16384 is a quarter of 65536, so 1.024 V at gain
        // 1; gains 4 and 264 divide that.
        assertEquals(1.024f, adc.computeVoltage(16384, false), 1e-6);
        adc.setConfig(LTC2495.REJECTION_50, LTC2495.SPEED_NORMAL, LTC2495.GAIN_4);
        assertEquals(0.256f, adc.computeVoltage(16384, false), 1e-6);
        adc.setConfig(LTC2495.REJECTION_50, LTC2495.SPEED_NORMAL, LTC2495.GAIN_264);
        assertEquals(1.024f / 264, adc.computeVoltage(16384, false), 1e-6);

        adc.selectSingleChannel(3); // single-ended, odd: channel bits 0x19
        adc.startConversion();
        byte[] regs = i2c.regs(0x14);
        // Channel bits 0x19 under 0xA0 make the command byte 0xB9, and the configuration byte
        // written after it shows up at that index.
        assertEquals(0x80 | 0x17, regs[0xA0 | 0x19] & 0xFF); // configuration after the command byte
        // The three result bytes are placed at 0xB9 to 0xBB, after the same command index, and
        // must read as 32767.
        regs[0xB9] = 0x3F;
        regs[0xBA] = (byte) 0xFF;
        regs[0xBB] = (byte) 0x80;
        assertEquals(32767, adc.readValue());
    }

    @Test
    public void sc16is750UartFifosAndGpio() throws Exception {
        MemI2C i2c = new MemI2C();
        SC16IS750 uart = new SC16IS750(i2c, SC16IS750.ADDR_VDD_VDD);
        byte[] regs = i2c.regs(SC16IS750.ADDR_VDD_VDD);
        uart.setFifosTriggerLevel(8, 56);
        // The trigger levels are stored in steps of four: 56 gives 14 in the high nibble and 8
        // gives 2 in the low nibble.
        assertEquals((14 << 4) | 2, regs[SC16IS750.REG_TLR] & 0xFF);
        uart.enableTRX(true, false);
        // enableTRX changes only the two bits 0x06 of EFCR, one bit per direction.
        assertEquals(0x02, regs[SC16IS750.REG_EFCR] & 0x06);
        uart.enableTRX(false, true);
        assertEquals(0x04, regs[SC16IS750.REG_EFCR] & 0x06);

        regs[SC16IS750.REG_LSR] = 0x20; // THR empty
        uart.send('x');
        assertEquals('x', regs[SC16IS750.REG_THR]);
        regs[SC16IS750.REG_RXLVL] = 1;
        regs[SC16IS750.REG_RHR] = 'y';
        // With RXLVL showing one byte waiting, receive returns the byte held in RHR.
        assertEquals('y', uart.receive());

        uart.setGpioMode(2, SC16IS750.GPIO_MODE_OUTPUT);
        uart.setGpioState(2, 1);
        // GPIO pin 2 corresponds to bit 0x04 of IODIR.
        assertEquals(0x04, regs[SC16IS750.REG_IODIR] & 0x04);
        assertEquals(1, uart.getGpioState(2));
    }

    @Test
    public void fuelGaugeRateIsSigned() throws Exception {
        MemI2C i2c = new MemI2C();
        MAX17048 gauge = new MAX17048(i2c);
        byte[] regs = i2c.regs(MAX17048.SLAVE_ADDRESS);
        regs[MAX17048.REG_CRATE] = (byte) 0xFF;
        regs[MAX17048.REG_CRATE + 1] = (byte) 0xF6; // -10
        // 0xFFF6 is -10, and the expected -2.08 is 0.208 per step.
        assertEquals(-2.08f, gauge.getCrate(), 1e-4);
        regs[0x02] = (byte) 0xC8; // VCELL 51200 * 78.125 uV = 4.0 V
        regs[0x03] = 0;
        assertEquals(4.0f, gauge.getCellVoltage(), 1e-4);
    }

    @Test
    public void pt100CoversItsWholeRange() {
        // Converting 850 to a resistance and back must give 850 within 0.01.
        assertEquals(850, PT100.computeTemperature(PT100.computeResistance(850)), 0.01);
        assertEquals(100, PT100.computeTemperature(138.5055), 0.01);
        assertEquals(-100, PT100.computeTemperature(PT100.computeResistance(-100)), 0.01);
        try {
            // 400 ohms lies outside the range the conversion accepts.
            PT100.computeTemperature(400);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
