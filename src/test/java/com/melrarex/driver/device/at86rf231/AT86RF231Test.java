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
        spi.queue(0x20); // PHY_CC_CCA holds CCA mode 1
        radio.setChannel(15);
        assertArrayEquals(new byte[] { (byte) 0x88, (byte) 0xC8, 0x2F }, spi.written.toByteArray());
        spi.queue(0x2F);
        assertEquals(15, radio.getChannel());
        try {
            radio.setChannel(27);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        spi.written.reset();
        Frame f = new Frame(new FrameControl(Frame.TYPE_DATA | Frame.INTRA_PAN | Frame.ADDR_16));
        f.setPayload(new byte[] { 1, 2, 3 });
        radio.writeFrame(f);
        byte[] w = spi.written.toByteArray();
        assertEquals(0x60, w[0]);
        assertEquals(f.getLength(), w[1]); // PHR, then the frame without its FCS
        assertEquals(f.getLength() - 1, w.length - 1);
        assertEquals(3, w[w.length - 1]);
        assertEquals(1, cs.level());
    }
}
