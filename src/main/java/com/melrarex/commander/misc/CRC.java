package com.melrarex.commander.misc;

public class CRC {

    /**
     * Continues an existing checksum over the whole array; pass the initial value for a fresh run.
     */
    public final static int crc16(int polynom, byte[] data, int crc) {
        return crc16(polynom, data, 0, data.length, crc);
    }

    /**
     *
     * @param polynom
     *            Polynomial of the CRC-checksum
     * @param data
     *            The data
     * @param offset
     *            Offset of the data
     * @param dataLength
     *            Length of the data
     * @param crc
     *            The current state of the checksum
     *
     * @return The new crc
     */
    public final static int crc16(int polynom, byte[] data, int offset, int dataLength, int crc) {

        // Reflected (LSB-first) bitwise CRC: the polynomial must be given in reversed bit order.
        // Only the low 16 bits matter when crc starts within 16 bits.
        for (int j = offset; j < offset + dataLength; j++) {

            // Masking stops sign extension of negative bytes from setting high bits.
            crc ^= (data[j] & 0xFF);

            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) != 0) {
                    crc = (crc >>> 1) ^ polynom;
                } else {
                    crc = crc >>> 1;
                }
            }
        }

        return crc;
    }

}
