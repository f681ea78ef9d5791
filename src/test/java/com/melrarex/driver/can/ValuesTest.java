/*
 * Checks the range checks, equality and derived values of CANMessage, CANTimings, CANFilter and
 * USARTParams; each bad argument must raise IllegalArgumentException.
 */
package com.melrarex.driver.can;

import static org.junit.Assert.*;

import org.junit.Test;

import com.melrarex.driver.usart.USARTParams;

/** The drivers' value types: CAN messages, filters and timings, USART parameters. */
public class ValuesTest {

    @Test
    public void valuesCheckTheirRangesAndCompute() {
        CANMessage m = new CANMessage(0x123, CANMessage.ID_STANDARD, 0x0102L, 2);
        assertTrue(m.isStandardId() && m.isData());
        // Messages with the same id, id type, data and length are equal.
        assertEquals(m, new CANMessage(0x123, CANMessage.ID_STANDARD, 0x0102L, 2));
        try {
            // A data length of 9 is refused.
            m.setData(0, 9);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        CANTimings t = new CANTimings(125, 5, 2, 1);
        // Both the bit rate and the sample point time are derived from the same four timing
        // arguments.
        assertEquals(1000000, t.computeBitRate());
        assertEquals(750, t.getSamplePointTime());

        CANFilter std = new CANFilter(0x123, 0x7FF, CANFilter.ID_STANDARD, CANFilter.TYPE_REMOTE, CANFilter.TYPE_DONT_CARE);
        assertEquals(std, new CANFilter(0x123, 0x7FF, CANFilter.ID_STANDARD, CANFilter.TYPE_REMOTE, CANFilter.TYPE_DONT_CARE));
        // Filters that differ only in the message type are not equal.
        assertNotEquals(std, new CANFilter(0x123, 0x7FF, CANFilter.ID_STANDARD, CANFilter.TYPE_DATA, CANFilter.TYPE_DONT_CARE));
        try {
            new CANFilter(1, CANFilter.ID_DONT_CARE);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        try {
            // This combination of USART arguments is out of range and is refused.
            new USARTParams(9600, 9, 1, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
