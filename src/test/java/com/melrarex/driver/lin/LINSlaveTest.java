/*
 * Checks LINAutoSlave against a LIN built as a dynamic proxy. Data the slave sends is recorded as
 * text in bus, and reads are answered from incoming. A subclass records which handler the slave
 * calls for each header, so the test can compare both lists.
 */
package com.melrarex.driver.lin;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LINSlaveTest {

    static {
        System.loadLibrary("preon32vm");
    }

    final List<String> bus = new ArrayList<String>();
    long incoming = -1;

    /** a caller's LIN: records what the slave sends; readData delivers `incoming` if set */
    LIN lin() {
        // Dispatches by method name; any method other than writeData or readData throws, so the
        // slave may use only those two.
        return (LIN) Proxy.newProxyInstance(LIN.class.getClassLoader(), new Class<?>[] { LIN.class },
                (proxy, m, a) -> {
                    LINMessage msg = (LINMessage) a[0];
                    switch (m.getName()) {
                    case "writeData":
                        bus.add("data " + msg.getId() + " " + Long.toHexString(msg.getData()) + "/" + msg.getLength());
                        return null;
                    case "readData":
                        if (incoming < 0) {
                            // When incoming is unset, readData reports that no frame arrived,
                            // which the slave turns into readDataTimeout.
                            return false;
                        }
                        msg.setData(incoming, 2);
                        msg.valid = incoming == 0xBAD ? 0 : 1; // the receiver's checksum verdict
                        return true;
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @Test
    public void autoSlaveAnswersKnownIdsAndReadsOthers() throws Exception {
        final List<String> handled = new ArrayList<String>();
        LINAutoSlave slave = new LINAutoSlave(lin()) {
            protected void handleData(LINMessage msg) {
                handled.add(msg.getId() + ":" + Long.toHexString(msg.getData()));
            }

            protected void handleInvalidData(LINMessage msg) {
                handled.add("invalid " + msg.getId());
            }

            protected void readDataTimeout(LINMessage msg) {
                handled.add("timeout " + msg.getId());
            }
        };
        slave.update(0x10, 0x1234, 2, -1);
        // 0x11 gets fallback data 0xFF of length 1, and its own data has a timeout of 0, so after
        // any delay that data counts as stale.
        slave.setInvalidInfo(0x11, 0xFF, 1);
        slave.update(0x11, 0xAB, 1, 0);
        Thread.sleep(5); // 0x11's data is older than its timeout now

        slave.doForHeader(new LINMessage(0x10));
        slave.doForHeader(new LINMessage(0x11));
        // IDs print in decimal: 0x10 sends its data 0x1234, while the stale 0x11 sends the
        // fallback 0xFF.
        assertEquals(List.of("data 16 1234/2", "data 17 ff/1"), bus);

        // 0x20 to 0x22 have no data of their own, so the slave reads them: no frame, a good frame,
        // and a frame marked invalid.
        slave.doForHeader(new LINMessage(0x20));
        incoming = 0xBEEF;
        slave.doForHeader(new LINMessage(0x21));
        incoming = 0xBAD;
        slave.doForHeader(new LINMessage(0x22));
        assertEquals(List.of("timeout 32", "33:beef", "invalid 34"), handled);
    }
}
