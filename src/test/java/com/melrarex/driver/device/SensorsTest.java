package com.melrarex.driver.device;

import static org.junit.Assert.*;

import org.junit.Test;

import bus.MemGPIO;
import bus.MemI2C;
import bus.MemOneWire;
import bus.MemSPI;
import bus.MemUSART;

/** Sensor drivers as a caller on the board uses them, on the bus stand-ins. */
public class SensorsTest {

    static {
        System.loadLibrary("preon32vm");
    }

    @Test
    public void i2cSensorsConvertWhatTheChipHolds() throws Exception {
        MemI2C i2c = new MemI2C();
        MemGPIO a0 = new MemGPIO(), a1 = new MemGPIO();
        ADT7410 adt = new ADT7410(i2c, ADT7410.ADDR_1, a0, a1);
        adt.open();
        // open drives the two address pins that select ADDR_1: a0 high and a1 low.
        assertEquals(1, a0.level());
        assertEquals(0, a1.level());
        i2c.regs(ADT7410.ADDR_1)[0] = 0x0C;
        i2c.regs(ADT7410.ADDR_1)[1] = (byte) 0x80;
        assertEquals(24.96f, adt.getTemperatureCelsius(), 0.01);

        BH1710FVC bh = new BH1710FVC(i2c, 0x23, null);
        bh.writeCmd(0x10); // the chip's answer sits behind its command byte
        i2c.regs(0x23)[0x10] = 0x04;
        i2c.regs(0x23)[0x11] = (byte) 0xB0;
        // 0x04B0 is 1200 counts, and 1200 / 1.2 gives the 1000 lx expected.
        assertEquals(1000, bh.getValueLx());

        SHT21 sht = new SHT21(i2c);
        sht.startTemperatureConversion();
        i2c.regs(0x40)[0xF3] = (byte) 0x80;
        i2c.regs(0x40)[0xF4] = 0x00;
        // 0x8000 is 32768, half the 16-bit range, so -46.85 + 175.72 × 0.5 = 41.01 °C.
        assertEquals(41.01f, sht.getTemperatureCelsius(), 0.01);
        sht.startRelativeHumidityConversion();
        i2c.regs(0x40)[0xF5] = (byte) 0x80;
        i2c.regs(0x40)[0xF6] = 0x02;
        // 0x8002 is about half the range, so -6 + 125 × 0.5 = 56.5 %RH; its bit 1 marks the word
        // as a humidity result.
        assertEquals(56.5f, sht.getRelativeHumidityAboveWater(), 0.01);
        sht.startTemperatureConversion();
        i2c.regs(0x40)[0xF4] = 0x02; // a humidity result where a temperature is expected
        try {
            // The raw read compares the result kind in the status bits with the conversion last
            // started, and throws IllegalStateException on a mismatch.
            sht.getTemperatureRaw();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void spiOneWireAndUartSensors() throws Exception {
        MemSPI spi = new MemSPI();
        MemGPIO cs = new MemGPIO();
        MCP3551 adc = new MCP3551(spi, cs);
        adc.open();
        spi.queue(0x3F, 0xFF, 0xFF); // -1 in 22 bits
        int raw = adc.readRaw();
        assertEquals(-1, MCP3551.getValue(raw));
        // 0x3FFFFF leaves bit 22 clear, so there is no overflow; 0x400000 sets exactly that bit.
        assertFalse(MCP3551.isOverflow(raw));
        assertTrue(MCP3551.isOverflow(0x400000));

        MemOneWire wire = new MemOneWire();
        DS1820 ds = new DS1820(wire);
        ds.open();
        wire.queue(0x32, 0x00); // 0x0032 = 25 C in half degrees
        assertEquals(25.0f, ds.readTemperature(), 0);
        // The second byte written on the wire is 0xBE, the 1-Wire command that reads the
        // scratchpad.
        assertEquals(0xBE, wire.written.toByteArray()[1] & 0xFF);

        MemUSART usart = new MemUSART();
        T6615 co2 = new T6615(usart);
        co2.open();
        usart.reply(0xFF, 0xFA, 2, 0x01, 0xF4);
        // The reply's two data bytes, 0x01 and 0xF4, give 0x01F4 = 500 ppm.
        assertEquals(500, co2.getPPM());
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE, 2, 0x02, 0x03 }, usart.written.toByteArray());
        // This reply does not have the expected response bytes, so getPPM throws with an "Illegal
        // response" message.
        usart.reply(0x12, 0x34);
        try {
            co2.getPPM();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Illegal response"));
        }
    }

    @Test
    public void motionAndPressureSensors() throws Exception {
        MemI2C i2c = new MemI2C();
        ITG3200 gyro = new ITG3200(i2c, ITG3200.ADDR_L);
        byte[] g = i2c.regs(ITG3200.ADDR_L);
        g[ITG3200.REG_TEMP_OUT] = (byte) 0xD7; // -10400
        g[ITG3200.REG_TEMP_OUT + 1] = 0x60;
        // 0xD760 is -10400, and 35 + (-10400 + 13200) / 280 = 45 °C.
        assertEquals(45f, gyro.getTemperature(), 1e-4);
        g[ITG3200.REG_GYRO_ZOUT] = (byte) 0xFF;
        g[ITG3200.REG_GYRO_ZOUT + 1] = (byte) 0x38;
        // 0xFF38, read as a signed 16-bit value, is -200.
        assertEquals(-200, gyro.getGyroRaw(ITG3200.GYRO_Z));

        LPS25H baro = new LPS25H(i2c, LPS25H.ADDR_L);
        byte[] b = i2c.regs(LPS25H.ADDR_L);
        // reads set the auto-increment bit 7 of the register address
        b[LPS25H.PRESS_POUT_XL | 0x80] = 0x00;
        b[(LPS25H.PRESS_POUT_XL | 0x80) + 1] = (byte) 0x80;
        b[(LPS25H.PRESS_POUT_XL | 0x80) + 2] = 0x3E; // 4096000
        // 0x3E8000 is 4096000, and 4096000 / 4096 = 1000 hPa.
        assertEquals(1000f, baro.readPressure(), 1e-3);
        b[LPS25H.TEMP_OUT_L | 0x80] = 0x40;
        b[(LPS25H.TEMP_OUT_L | 0x80) + 1] = (byte) 0xED; // -4800
        // 0xED40 is -4800, and 42.5 + (-4800) / 480 = 32.5 °C.
        assertEquals(32.5f, baro.readTemperature(), 1e-4);
        // A pressure equal to the reference gives an altitude of exactly zero.
        assertEquals(0f, LPS25H.pressureToAltitude(1000f, 1000f), 0);

        // the data sheet's example: 96.59 kPa
        MemGPIO reset = new MemGPIO(), shutdown = new MemGPIO();
        MPL115A2 mpl = new MPL115A2(i2c, reset, shutdown);
        mpl.open();
        assertEquals(1, reset.level());
        byte[] m = i2c.regs(0x60);
        // Twelve coefficient bytes are placed from register 0x04 on; the last four are zero.
        int[] coeff = { 0x3E, 0xCE, 0xB3, 0xF9, 0xC5, 0x17, 0x33, 0xC8, 0, 0, 0, 0 };
        for (int i = 0; i < coeff.length; i++) {
            m[0x04 + i] = (byte) coeff[i];
        }
        m[0x00] = 0x66;
        m[0x01] = (byte) 0x80;
        m[0x02] = 0x7E;
        m[0x03] = (byte) 0xC0;
        mpl.startBothConversion();
        // The compensated result lies within 0.01 of 96.57 kPa, close to the data sheet's 96.59.
        assertEquals(96.57f, mpl.compensate(mpl.getPressureRaw(), mpl.getTemperatureRaw()), 0.01);

        MPU9150 mpu = new MPU9150(i2c, MPU9150.ADDR_H);
        byte[] u = i2c.regs(MPU9150.ADDR_H);
        u[MPU9150.REG_TEMP_OUT_H] = 0x0D;
        u[MPU9150.REG_TEMP_OUT_H + 1] = 0x48; // 3400
        // 0x0D48 is 3400, and 3400 / 340 + 35 = 45 °C.
        assertEquals(45f, mpu.convertTemperatureRaw(mpu.readTemperatureRaw()), 1e-4);
        // Range code 2 selects ±8 g, so one g is 4096 counts.
        mpu.setAccelScaleRange(2);
        u[MPU9150.REG_ACCEL_XOUT_H] = (byte) 0xC0;
        u[MPU9150.REG_ACCEL_XOUT_H + 1] = 0;
        short[] raw = new short[3];
        float[] acc = new float[3];
        mpu.readAccelValuesRaw(raw, 0);
        mpu.convertAccelRaw(raw, 0, acc, 0);
        assertEquals(-4f, acc[0], 1e-6); // -16384 at +-8 g
        AK8975 compass = mpu.getCompass();
        byte[] c = i2c.regs(0x0C);
        c[0x03] = 100; // HXL
        c[0x10] = (byte) 255; // ASAX: about 1.5
        short[] mag = new short[3];
        // ASAX 255 scales by (255 - 128) / 256 + 1 ≈ 1.496, so 100 × 1.496 = 149.6, which comes
        // back as 149.
        compass.readMagValuesRaw(mag, 0, true);
        assertEquals(149, mag[0]);
        assertEquals(0, c[AK8975.REG_CNTL]); // fuse ROM left: powered down again
    }

    @Test
    public void magnetoresistiveBridgeSwitchesItsPins() throws Exception {
        MemGPIO shutdown = new MemGPIO(), bridge = new MemGPIO(), sr1 = new MemGPIO(), sr2 = new MemGPIO();
        HMC1043 hmc = new HMC1043(shutdown, bridge, sr1, sr2);
        hmc.open();
        // open drives shutdown high and the bridge pin low; powerDown swaps both levels.
        assertEquals(1, shutdown.level());
        assertEquals(0, bridge.level());
        hmc.powerDown();
        assertEquals(0, shutdown.level());
        assertEquals(1, bridge.level());
        hmc.setReset(1);
        // setReset(1) drives sr1 low and sr2 high.
        assertEquals(0, sr1.level());
        assertEquals(1, sr2.level());
    }
}
