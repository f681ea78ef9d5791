package com.melrarex.net;

/**
 * The class {@code IP4Address} represent IPv4 addresses.
 */
public class IP4Address extends NetAddress {

    /**
     * Initializes a newly created {@code IP4Address} object.
     */
    public IP4Address() {
        super(4);
    }

    /**
     * Initializes a newly created {@code IP4Address} object from a byte array.
     * 
     * @param buffer byte array that containes the IPv4 address
     */
    public IP4Address(byte[] buffer) {
        super(buffer);
    }

    /**
     * Initializes a newly created {@code IP4Address} object from the specified
     * string and stores it in the orignal byte order.
     * 
     * @param addrstr IPv4 address as string in dotted decimal notation
     */
    public IP4Address(String addrstr) {
        super(4);

        // The number of dots selects the notation: none means one 32-bit number, and fewer than
        // three means the last part fills the low bytes.
        int dots = countChar(addrstr, '.');

        if (dots == 0) {
            long v = Long.parseLong(addrstr);
            for (int i = 0; i < 4; i++) {
                // A plain number fills the buffer big-endian. Example: "16909060" gives 1.2.3.4.
                // Bits above 32 are dropped.
                addrBuffer[i] = (byte) (v >> (3 - i) * 8);
            }
        } else {
            int start = 0;
            for (int i = 0; i < dots + 1; i++) {
                int index = addrstr.indexOf('.', start);
                if (index == -1)
                    index = addrstr.length();
                String val = addrstr.substring(start, index);
                // The cast keeps only the low 8 bits, so 256 becomes 0; validation is the job of
                // isValidIPV4Address. More than three dots overrun the 4-byte buffer.
                addrBuffer[i] = (byte) Integer.parseInt(val);
                start = index + 1;
            }
        }

        // With two parts, "a.b" is read as a.0.0.b. Example: "127.1" gives 127.0.0.1.
        if (dots == 1) {
            addrBuffer[3] = addrBuffer[1];
            addrBuffer[1] = 0;
        }
        // With three parts, "a.b.c" is read as a.b.0.c.
        if (dots == 2) {
            addrBuffer[3] = addrBuffer[2];
            addrBuffer[2] = 0;
        }
    }

    /** Return true if the supplied string is a valid IP4 "word". */
    public static boolean isValidIP4Word(String hostname) {

        if (hostname.length() < 1 || hostname.length() > 3)
            return false;

        for (int i = 0; i < hostname.length(); i++) {
            char c = hostname.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }

        // Parsing is safe because the word has at most three digits and all of them are digits.
        if (Integer.parseInt(hostname) > 255)
            return false;

        return true;
    }

    /** Return true if the supplied string is a valid IPv4 address. */
    public static boolean isValidIPV4Address(String hostname) {

        char c;
        int periodcnt = 0;
        int len = hostname.length();

        for (int i = 0; i < len; i++) {
            c = hostname.charAt(i);
            if (((c < '0') || (c > '9')) && (c != '.')) {
                return false;
            }
            if (c == '.')
                periodcnt++;
        }

        if (periodcnt > 3)
            return false;

        if (periodcnt == 0) {
            // Special Handling for short IPv4 addresses without periods
            long val;
            try {
                val = Long.parseLong(hostname);
            } catch (NumberFormatException e) {
                return false;
            }
            // A dotless address is valid up to 32 bits. An empty string or a number too long for
            // a long is not valid.
            return (val >= 0 && val <= 0xFFFFFFFFL);
        }

        int start = 0;
        for (int i = 0; i < periodcnt + 1; i++) {
            int index = hostname.indexOf('.', start);
            if (index == -1)
                index = hostname.length();
            String val = hostname.substring(start, index);
            // An empty part, as in "1..2", is not valid.
            if ((val.length() == 0) || (val.length() > 3) || (Integer.parseInt(val) > 255))
                return false;
            start = index + 1;
        }
        // no error found -> valid
        return true;
    }

    /**
     * Converts an IP4 address (stored as 4 octets continguous in byte buffer)
     * into a 32-bit int.
     */
    public static int bytesToInt(byte[] addr, int offset) {
        // Bytes are masked with 0xff so sign extension does not spill into the higher bits;
        // addr[offset] becomes the most significant byte.
        return (addr[offset + 3] & 0xff) | ((addr[offset + 2] & 0xff) << 8)
                | ((addr[offset + 1] & 0xff) << 16)
                | ((addr[offset + 0] & 0xff) << 24);
    }

    /** Convert a host-order 32-bit IP4 address into a dotted decimal string. */
    public static String addressToString(int addr) {
        return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "."
                + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
    }

    @Override
    public String toString() {
        return addressToString(bytesToInt(addrBuffer, 0));
    }

}
