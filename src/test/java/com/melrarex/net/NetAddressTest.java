/*
 * Checks text parsing and formatting of IPv6, IPv4 and plain byte-string addresses, comparing the
 * bytes, the toString output or the validity checks.
 */
package com.melrarex.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class NetAddressTest {

    @Test
    public void ip6ParsesAndFormats() {
        IP6Address loop = new IP6Address("::1");
        assertEquals(1, loop.getBytes()[15]);
        assertEquals("0:0:0:0:0:0:0:1", loop.toString());
        // '::' fills the missing four groups with zeros. Each group is padded to four digits, so
        // DB8 becomes bytes 0x0D and 0xB8 at indices 2 and 3.
        IP6Address doc = new IP6Address("2001:DB8::A:B");
        byte[] b = doc.getBytes();
        assertEquals(0x20, b[0]);
        assertEquals(0x0D, b[2]);
        assertEquals(0x0B, b[15]);
        assertEquals("2001:db8:0:0:0:0:a:b", doc.toString());
        // An address under the ::ffff: prefix prints in dotted IPv4 form. Other addresses print as
        // eight lowercase groups without '::'.
        assertEquals("1.2.3.4", new IP6Address("::ffff:1.2.3.4").toString());
        assertTrue(IP6Address.isValidIP6Address("[fe80::1%3]"));
        // The brackets and the zone suffix %3 are accepted and do not appear in the output.
        assertEquals("fe80:0:0:0:0:0:0:1", new IP6Address("[fe80::1%3]").toString());
        assertFalse(IP6Address.isValidIP6Address("1:2:3:4:5:6:7:8:9"));
        assertFalse(IP6Address.isValidIP6Address("12345::1"));
        try {
            new IP6Address("fe80::g");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void ip4ParsesAndChecks() {
        IP4Address a = new IP4Address("192.168.1.20");
        assertEquals("192.168.1.20", a.toString());
        assertEquals((byte) 192, a.getBytes()[0]);
        assertTrue(IP4Address.isValidIPV4Address("10.0.0.255"));
        assertFalse(IP4Address.isValidIPV4Address("10.0.0.256"));
        assertFalse(IP4Address.isValidIPV4Address("10..0.1"));
        // Colons and letter case do not matter, and a short group is one byte, so 1:2:3 equals
        // 010203.
        assertEquals(new NetAddress("0A:1B"), new NetAddress("0a1b"));
        assertEquals(new NetAddress("1:2:3"), new NetAddress("010203"));
    }
}
