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
        assertEquals(1, a0.level());
        assertEquals(0, a1.level());
        i2c.regs(ADT7410.ADDR_1)[0] = 0x0C;
        i2c.regs(ADT7410.ADDR_1)[1] = (byte) 0x80;
        assertEquals(24.96f, adt.getTemperatureCelsius(), 0.01);

        BH1710FVC bh = new BH1710FVC(i2c, 0x23, null);
        bh.writeCmd(0x10); // the chip's answer sits behind its command byte
        i2c.regs(0x23)[0x10] = 0x04;
        i2c.regs(0x23)[0x11] = (byte) 0xB0;
        assertEquals(1000, bh.getValueLx());

        SHT21 sht = new SHT21(i2c);
        sht.startTemperatureConversion();
        i2c.regs(0x40)[0xF3] = (byte) 0x80;
        i2c.regs(0x40)[0xF4] = 0x00;
        assertEquals(41.01f, sht.getTemperatureCelsius(), 0.01);
        sht.startRelativeHumidityConversion();
        i2c.regs(0x40)[0xF5] = (byte) 0x80;
        i2c.regs(0x40)[0xF6] = 0x02;
        assertEquals(56.5f, sht.getRelativeHumidityAboveWater(), 0.01);
        sht.startTemperatureConversion();
        i2c.regs(0x40)[0xF4] = 0x02; // a humidity result where a temperature is expected
        try {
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
        assertFalse(MCP3551.isOverflow(raw));
        assertTrue(MCP3551.isOverflow(0x400000));

        MemOneWire wire = new MemOneWire();
        DS1820 ds = new DS1820(wire);
        ds.open();
        wire.queue(0x32, 0x00); // 0x0032 = 25 C in half degrees
        assertEquals(25.0f, ds.readTemperature(), 0);
        assertEquals(0xBE, wire.written.toByteArray()[1] & 0xFF);

        MemUSART usart = new MemUSART();
        T6615 co2 = new T6615(usart);
        co2.open();
        usart.reply(0xFF, 0xFA, 2, 0x01, 0xF4);
        assertEquals(500, co2.getPPM());
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE, 2, 0x02, 0x03 }, usart.written.toByteArray());
        usart.reply(0x12, 0x34);
        try {
            co2.getPPM();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Illegal response"));
        }
    }
}
