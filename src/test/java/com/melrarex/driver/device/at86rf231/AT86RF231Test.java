package com.melrarex.driver.device.at86rf231;

import static org.junit.Assert.*;

import org.junit.Test;

import bus.MemGPIO;
import bus.MemSPI;

import com.melrarex.radio.ieee_802_15_4.Frame;
import com.melrarex.radio.ieee_802_15_4.FrameControl;

/** The transceiver's register and frame-buffer traffic on the SPI stand-in. */
public class AT86RF231Test {

    static {
        System.loadLibrary("preon32vm");
    }

    @Test
    public void channelAndFrameBufferAccess() throws Exception {
        MemSPI spi = new MemSPI();
        MemGPIO cs = new MemGPIO();
        AT86RF231 radio = new AT86RF231(spi, cs, new MemGPIO(), new MemGPIO(), new MemGPIO());
        AT86RF231RadioDriver driver = new AT86RF231RadioDriver(radio);
        spi.queue(0x20); // PHY_CC_CCA holds CCA mode 1
        driver.setChannel(15);
        // 0x88 reads and 0xC8 writes the same register, 0x08. The value written is 0x20 | 15,
        // which keeps the CCA mode bits and puts the channel in the low bits.
        assertArrayEquals(new byte[] { (byte) 0x88, (byte) 0xC8, 0x2F }, spi.written.toByteArray());
        spi.queue(0x2F);
        assertEquals(15, radio.getChannel());
        try {
            // 27 is past 26, the last 2.4 GHz channel.
            radio.setChannel(27);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        spi.written.reset();
        Frame f = new Frame(new FrameControl(Frame.TYPE_DATA | Frame.INTRA_PAN | Frame.ADDR_16));
        f.setPayload(new byte[] { 1, 2, 3 });
        driver.prepareFrame(f);
        byte[] w = spi.written.toByteArray();
        // 0x60 starts a frame-buffer write.
        assertEquals(0x60, w[0]);
        assertEquals(f.getLength(), w[1]); // PHR, then the frame without its FCS
        // After the command come the PHR and the frame minus its two FCS bytes.
        assertEquals(f.getLength() - 1, w.length - 1);
        assertEquals(3, w[w.length - 1]);
        assertEquals(1, cs.level());
    }

    /**
     * A 16-byte AES block with every byte set to v.
     */
    static byte[] block(int v) {
        byte[] b = new byte[16];
        java.util.Arrays.fill(b, (byte) v);
        return b;
    }

    /**
     * Converts bytes to 0..255 ints, as spi.queue takes them.
     */
    static int[] ints(byte[] b) {
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i] & 0xFF;
        }
        return r;
    }

    @Test
    public void aesProvidersLoadKeysAndRunBlocksThroughTheChip() throws Exception {
        MemSPI spi = new MemSPI();
        AT86RF231 radio = new AT86RF231(spi, new MemGPIO(), new MemGPIO(), new MemGPIO(), new MemGPIO());
        byte[] key = block(0x11);
        AES128ProviderECB ecb = new AES128ProviderECB(radio, key);

        spi.queue(Constants.STATE_PLL_ON); // the radio's state: left as it is
        spi.queue(ints(block(0xC1))); // the engine's result
        byte[] out = new byte[16];
        ecb.encrypt(block(0x22), 0, out, 0, 16);
        assertArrayEquals(block(0xC1), out);
        byte[] w = spi.written.toByteArray();
        // state read, key to SRAM 0x10, the block to 0x00 with the start flag, then the result read
        assertEquals((byte) 0x81, w[0]);
        // Offsets: the state read is at 0, the key header at 1 to 3 and the key at 4 to 19. The
        // block header ends at 23 with its data at 24 to 39, and the result read starts at 40.
        assertArrayEquals(new byte[] { 0x40, (byte) 0x83, 0x10 }, java.util.Arrays.copyOfRange(w, 1, 4));
        assertArrayEquals(key, java.util.Arrays.copyOfRange(w, 4, 20));
        assertArrayEquals(new byte[] { 0x10, 0x40, (byte) 0x83, 0x00 }, java.util.Arrays.copyOfRange(w, 20, 24));
        assertEquals((byte) 0x80, w[40]);

        // decryption derives the decrypt key once (the key register after one encryption) and
        // loads that one
        spi.written.reset();
        spi.queue(Constants.STATE_PLL_ON);
        spi.queue(ints(block(0)));    // the zero block's result, ignored
        spi.queue(ints(block(0xDD))); // the key register read back: the decrypt key
        spi.queue(ints(block(0x22))); // the plaintext
        ecb.decrypt(block(0xC1), 0, out, 0, 16);
        assertArrayEquals(block(0x22), out);
        byte[] d = spi.written.toByteArray();
        int last = 0;
        // Finds the last key load whose key starts with 0xDD, the derived key read back. The bound
        // i + 19 leaves room for the whole key after its header.
        for (int i = 0; i + 19 < d.length; i++) {
            if (d[i] == 0x40 && d[i + 1] == (byte) 0x83 && d[i + 2] == 0x10 && d[i + 3] == (byte) 0xDD) {
                last = i;
            }
        }
        // Index 0 holds the state read, so any load found lies above 0.
        assertTrue("the derived key is loaded", last > 0);

        // With an IV of 0x0F, 0x20 ^ 0x0F = 0x2F.
        AES128ProviderCBC cbc = new AES128ProviderCBC(radio, key, block(0x0F));
        spi.queue(Constants.STATE_PLL_ON);
        spi.queue(ints(block(0)));
        spi.queue(ints(block(0xDD)));
        spi.queue(ints(block(0x20)));
        cbc.decrypt(block(0xC1), 0, out, 0, 16);
        assertArrayEquals(block(0x2F), out); // the block's result XOR the IV
    }
}
