package com.melrarex.driver.flash;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

import bus.MemGPIO;
import bus.MemSPI;

import com.melrarex.driver.device.M25P80;
import com.melrarex.driver.device.MX25L4005;
import com.melrarex.driver.device.MX25L8005;

public class FlashDriversTest {

    static {
        System.loadLibrary("preon32vm");
    }

    @Test
    public void spiFlashesProgramPagesReadAndErase() throws Exception {
        MemSPI spi = new MemSPI();
        MemGPIO cs = new MemGPIO();
        M25P80 m25 = new M25P80(spi, cs);
        m25.open();
        spi.written.reset();
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) 0x5A);
        m25.write(0x1F0, data); // crosses the page boundary at 0x200
        byte[] w = spi.written.toByteArray();
        // status poll, write enable, program 16 bytes at 0x1F0; again for 4 bytes at 0x200
        assertArrayEquals(new byte[] { 0x05, 0x06, 0x02, 0x00, 0x01, (byte) 0xF0 }, Arrays.copyOfRange(w, 0, 6));
        assertArrayEquals(new byte[] { 0x05, 0x06, 0x02, 0x00, 0x02, 0x00 }, Arrays.copyOfRange(w, 22, 28));
        // The first program sends 6 command and address bytes plus 16 data bytes (22), the second
        // 6 plus 4 (10), for 32 bytes in all.
        assertEquals(32, w.length);

        spi.written.reset();
        spi.queue(0, 7, 8, 9); // idle status, then the data
        byte[] back = new byte[3];
        // The queued 0 answers the status poll; 7, 8 and 9 are the data that follow the 0x03
        // command and its three address bytes.
        assertEquals(3, m25.read(0xFFFF0, back));
        assertArrayEquals(new byte[] { 7, 8, 9 }, back);
        assertArrayEquals(new byte[] { 0x05, 0x03, 0x0F, (byte) 0xFF, (byte) 0xF0 }, spi.written.toByteArray());
        // A read that runs past the end of the chip is cut short and returns the count actually
        // read, here 2 of the 5 asked for.
        assertEquals(2, m25.read(m25.getChipSize() - 2, new byte[5]));

        spi.written.reset();
        m25.eraseSector(0x12345); // 64 KiB sectors erase as blocks
        assertEquals((byte) 0xD8, spi.written.toByteArray()[2]);
        // Chip select is left high once the command ends.
        assertEquals(1, cs.level());

        MX25L4005 mx4 = new MX25L4005(spi, cs);
        MX25L8005 mx8 = new MX25L8005(spi, cs);
        // 524288 bytes is 512 KiB; the MX25L8005 holds twice that and erases in 4096-byte sectors.
        assertEquals(524288, mx4.getChipSize());
        assertEquals(2 * 524288, mx8.getChipSize());
        assertEquals(4096, mx8.getSectorSize());
        spi.written.reset();
        mx4.eraseSector(0x1000);
        // On this part eraseSector sends 0x20 followed by the sector's 24-bit address.
        assertArrayEquals(new byte[] { 0x05, 0x06, 0x20, 0x00, 0x10, 0x00 }, spi.written.toByteArray());
        try {
            // A read that starts at the chip size lies outside the chip and throws.
            mx4.read(524288, new byte[1]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void streamsEraseEachUnitTheyEnter() throws Exception {
        FlashEraseStrategy[] strategies = { new FlashPageEraseStrategy(), new FlashSectorEraseStrategy(),
                new FlashBlockEraseStrategy() };
        // The unit size in bytes for each strategy, in the same order as the strategies.
        int[] units = { 64, 256, 1024 };
        for (int i = 0; i < strategies.length; i++) {
            MemFlash flash = new MemFlash(4096, 1024, 256, 64);
            Arrays.fill(flash.getBuffer(), (byte) 0);
            // Starting 10 bytes before a unit boundary puts 10 bytes in the first unit and the
            // other 11 (10 from the array and then the single byte) in the next.
            OutputStream out = flash.getOutputStream(units[i] - 10, strategies[i]);
            byte[] data = new byte[20];
            Arrays.fill(data, (byte) 1);
            out.write(data);
            out.write(2);
            byte[] mem = flash.getBuffer();
            assertEquals(0, mem[units[i] - 11]); // the unit written into first is kept
            assertEquals(1, mem[units[i] + 9]);
            assertEquals(2, mem[units[i] + 10]);
            assertEquals(-1, mem[units[i] + 11]); // the unit entered was erased
            assertEquals(-1, mem[2 * units[i] - 1]);
            // Only the unit entered is erased, so the byte at 2 × unit keeps its zero.
            assertEquals(0, mem[2 * units[i]]);

            InputStream in = flash.getInputStream(units[i] - 10);
            byte[] back = new byte[21];
            // Reading from the same start returns all 21 bytes, the last being the single byte
            // written.
            assertEquals(21, in.read(back));
            assertEquals(2, back[20]);
        }
    }
}
