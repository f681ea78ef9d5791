package com.melrarex.misc;

/**
 * Utilities to convert byte array <-> hex string.
 *  
 */
public final class Hex {
    
    private Hex() {
    }

    /**
     * Converts a string with hex values to a byte array. E.g.
     * <code>{ 0x01, 0x02 }</code> = <code>"0102"</code>.
     * 
     * @param str hex string
     * @return converted byte array
     */
    public static byte[] decode(String str){
        final int len = str.length();
        // An odd-length string makes charAt(i + 1) throw on the last pair. A non-hex character
        // gives a digit of -1, which is folded silently into the byte.
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2){
            data[i / 2] = 
                (byte)((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Converts a range of a byte array to an upper case hex string.
     * 
     * @param data byte array
     * @param idx offset within byte array
     * @param len number of bytes to convert (may be 0)
     * @return string with converted bytes
     */
    public static String encode(byte[] data, int idx, int len) {
        // The capacity is only a hint; the output holds 2 x len characters.
        final StringBuilder str = new StringBuilder(len);
        for (int i = idx; i < idx + len; i++) {
            // Masking with 0xff stops sign extension, so a negative byte such as -1 encodes as
            // "FF".
            int msn = (data[i] & 0xff) >> 4;
            str.append((char)(msn > 9 ? msn - 10 + 'A' : msn + '0'));
            int lsn = data[i] & 0x0f;
            str.append((char)(lsn > 9 ? lsn - 10 + 'A' : lsn + '0'));
        }
        return str.toString();
    }
   
    /**
     * Converts an entire byte array to a string.
     * 
     * @param data byte array
     * @return a string with converted bytes
     */
    public static String encode(byte[] data) {
        return encode(data, 0, data.length);
    }
}
