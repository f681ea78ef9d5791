package com.melrarex.net;

import com.melrarex.misc.DataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * {@code IP6Address} encapsulates an IPv6 address as a byte array. The array
 * uses an <i>enhanced big-endian</i> format, supporting words and double-words
 * generated on big-endian systems and stored in byte arrays without affecting
 * the bit-level behavior.
 * 
 */
public class IP6Address extends NetAddress {

    /**
     * Creates a IPv6 address with a byte array of length 16. The resulting
     * bytes are all valued 0.
     */
    public IP6Address() {
        super(16);
    }

    /**
     * Creates a IPv6 address with a byte array of length 16. The resulting
     * bytes can be set with two double-words.
     * 
     * @param upper higher 64 bits of the address
     * @param lower lower 64 bits of the address
     */
    public IP6Address(long upper, long lower) {
        super(16);
        DataHelper.set64BE(addrBuffer, 0, upper);
        DataHelper.set64BE(addrBuffer, 8, lower);
    }

    /**
     * Constructor to create a new {@code IP6Address} from a byte-array.
     * 
     * @param buf input byte array with a length of 16 bytes
     */
    public IP6Address(byte[] buf) {
        super(buf);
        if (buf.length != 16)
            throw new IllegalArgumentException("Invalid IP6 addr length: "
                    + buf.length);
    }

    /**
     * Constructor to create a new {@code IP6Address} from a string.
     * 
     * @param addr IPv6 address as string
     */
    public IP6Address(String addr) {
        super(16);

        // Brackets are stripped by position only; the closing ']' is assumed to be present.
        if (addr.charAt(0) == '[') {
            addr = addr.substring(1, addr.length() - 1);
        }

        // Delimiters are returned as tokens so that "::" appears as two consecutive ":" tokens and
        // can be located.
        StringTokenizer st = new StringTokenizer(addr, ":.%", true);

        List<String> hexParts = new ArrayList<String>();
        List<String> ip4Parts = new ArrayList<String>();

        String current = "";
        String last = "";
        String next = "";
        int ccPos = -1;

        while (st.hasMoreTokens()) {
            // A three-token window lets each token be classified by the delimiter that follows it;
            // the final token is handled after the loop.
            last = current;
            current = next;
            next = st.nextToken();
            if (next.equals(":")) {
                if (current.equals(":")) {
                    // ccPos records how many hex words came before "::" so zeros can be inserted
                    // there later.
                    ccPos = hexParts.size();
                } else if (!current.equals("")) {
                    hexParts.add(current);
                }
            } else if (next.equals(".")) {
                ip4Parts.add(current);
            } else if (next.equals("%")) {
                // TODO: handle Zone id
                if (!current.equals(":") && !current.equals(".")) {
                    if (last.equals(":")) {
                        // In this case current is the final IP6-word (or part of
                        // "::")
                        hexParts.add(current);
                    } else if (last.equals(".")) {
                        // In this case current is the final word of an
                        // "IPv4-mapped" address
                        ip4Parts.add(current);
                    }
                }
                // append rest to zoneId
                StringBuilder zoneIdSb = new StringBuilder();
                // Everything after '%' is consumed so zone text never reaches hexParts; the
                // collected value is not stored.
                while (st.hasMoreTokens()) {
                    zoneIdSb.append(st.nextToken());
                }
            }
        }

        // evaluate last token
        if (current.equals(":")) {
            if (next.equals(":")) {
                ccPos = hexParts.size();
            } else {
                hexParts.add(next);
            }
        } else if (current.equals(".")) {
            ip4Parts.add(next);
        }

        // number of 16 bit words to be filled from the hex parts
        int nwords = 8;
        if (ip4Parts.size() > 0) {
            // A dotted IPv4 tail takes the last 32 bits, which is bytes 12 to 15.
            nwords -= 2; // two 16 bit words are reserved for the ipv4 parts
        }

        // now expand compressed addr if neccessary
        if (ccPos != -1) {
            // The count is fixed before inserting, because hexParts grows inside the loop.
            // Example: "1::2" inserts six zeros at position 1.
            for (int i = 0, count = nwords - hexParts.size(); i < count; i++) {
                hexParts.add(ccPos, "0");
            }
        }

        // convert the hex words into the address buffer
        for (int i = 0; i < hexParts.size(); i++) {
            String parts = hexParts.get(i);
            // Each hex word fills two bytes at offset i*2, big-endian.
            NetUtil.convertToBytes(parts, this.addrBuffer, i * 2);
        }

        for (int i = 0; i < ip4Parts.size(); i++) {
            // IPv4 parts always go to bytes 12 to 15 regardless of how many hex words were given.
            this.addrBuffer[i + 12] = (byte) (0xFF & Integer.parseInt(ip4Parts
                    .get(i)));
        }

    }

    /** Determines wether the input Address is an IPv4 mapped IPv6 Address. */
    private static boolean isIPv4MappedAddress(byte[] a) {
        for (int i = 0; i < 10; i++) {
            if (a[i] != 0) {
                return false;
            }
        }
        // Bytes 10 and 11 must be 0xFF, the ::ffff: prefix of an IPv4-mapped address.
        if (a[10] != (byte) 0xFF || a[11] != (byte) 0xFF) {
            return false;
        }
        return true;
    }

    /**
     * Returns false if the IPv6 address is in "abbreviated" form with the
     * double colon "::" or is not a valid IPv6 address, returns true
     * otherwise.
     */
    public static boolean isIP6AddressInFullForm(String hostname) {
        if (isValidIP6Address(hostname)) {
            // Any "::" counts as abbreviated, even one that replaces a single zero word.
            if (hostname.indexOf("::") >= 0)
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * Checks that the given string is a valid IPv6 address.
     * 
     * @param addr the string to check
     * @return true if "addr" is a valid IPv6 address, false otherwise.
     */
    public static boolean isValidIP6Address(String addr) {
        int len = addr.length();
        boolean ccFound = false;
        int colons = 0;
        int periods = 0;
        int zoneIdIndex = 0;
        String currentIp6Word = "";
        char prev = (char) 0;
        char current = (char) 0;
        int in = 0;

        if (len < 2)
            return false;

        for (int i = 0; i < len; i++) {
            prev = current;
            current = addr.charAt(i);
            switch (current) {
            case '[':
                if (i != 0) {
                    // only allowed as leading char of address
                    return false;
                }
                if (addr.charAt(len - 1) != ']') {
                    return false;
                }
                in = 1;
                // A bracketed address needs at least two characters between the brackets.
                if (len < 4) {
                    return false;
                }
                break;
            case ']':
                if (i != len - 1) {
                    // only allowed as last char of address
                    return false;
                }
                if (addr.charAt(0) != '[') {
                    return false;
                }
                break;
            case ':':
                // Colons are counted per character, so "::" counts as two toward the limit of 7.
                if (++colons > 7) {
                    // maximum reached
                    return false;
                }
                if (periods > 0) {
                    // cant be in IPv6 Address
                    return false;
                }
                if (prev == ':') {
                    // i.e. "::" found
                    if (ccFound) {
                        return false;
                    } else {
                        ccFound = true;
                    }
                }
                currentIp6Word = "";
                break;
            case '.':
                periods++;
                if (periods > 3) {
                    // only three allowed in the IPv4 part
                    return false;
                }
                if (!IP4Address.isValidIP4Word(currentIp6Word)) {
                    return false;
                }
                // check if it is IPv4 mapped address:
                if ((colons != 6) && !ccFound) {
                    return false;
                }
                if (colons == 7
                        && (addr.charAt(0 + in) != ':' && addr.charAt(1 + in) != ':')) {
                    return false;
                }
                currentIp6Word = "";
                break;
            case '%':
                if (colons == 0) {
                    // zone identifiers are not allowed at the beginning
                    // (significant)
                    return false;
                }
                zoneIdIndex++;
                if (i + 1 >= len) {
                    // zone identifier not allowed at the end of this String
                    return false;
                }
                try {
                    // The zone id must be all digits, up to a closing ']'.
                    Integer.parseInt(addr.substring(i + 1, len - in));
                } catch (NumberFormatException e) {
                    return false;
                }
                // TODO: check for full zone identifier
                break;
            default:
                if (zoneIdIndex == 0) {
                    // Hex words are limited to four digits. After '%', characters are collected
                    // but not checked here.
                    if (currentIp6Word.length() > 3) {
                        return false;
                    }
                    if (!NetUtil.isValidHexChar(current))
                        return false;
                }
                currentIp6Word += current;
            }
        }

        if (periods > 0) {
            if (periods != 3) {
                return false;
            }
            if (!IP4Address.isValidIP4Word(currentIp6Word)) {
                return false;
            }
        } else {

            if ((colons != 7) && !ccFound) {
                return false;
            }
            // Rejects a single trailing colon such as "1:2::3:"; a trailing "::" is allowed. The
            // == compares references and only matches the literal "" set after each ':'.
            if (zoneIdIndex == 0 && currentIp6Word == ""
                    && addr.charAt(len - 1 - in) == ':'
                    && addr.charAt(len - 2 - in) != ':') {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // special treatment of IPv4 Mapped Addresses
        if (isIPv4MappedAddress(addrBuffer)) {
            byte[] addrPart = new byte[4];
            for (int i = 0; i < 4; i++) {
                addrPart[i] = addrBuffer[i + 12];
            }
            return IP4Address.addressToString(IP4Address.bytesToInt(addrPart, 0));
        }
        StringBuilder sb = new StringBuilder();
        // leadingZero is reset every two bytes so leading zeros are dropped within each 16-bit
        // word. Example: bytes 00 0a print as "a".
        boolean leadingZero = true;
        for (int i = 0; i < addrBuffer.length; i++) {
            if ((i & 1) == 0) {
                // repeat after 2 nibbles (byte)
                leadingZero = true;
            }
            int hi = (addrBuffer[i] & 0xf0) >>> 4;
            if ((hi != 0) || !leadingZero) {
                sb.append(NetUtil.hexCharacters.charAt(hi));
                leadingZero = false;
            }
            int lo = (addrBuffer[i] & 0x0f);
            if ((lo != 0) || !leadingZero) {
                sb.append(NetUtil.hexCharacters.charAt(lo));
                leadingZero = false;
            }
            if ((i & 1) != 0) {
                // A word whose four nibbles are all zero prints as "0". Runs of zero words are not
                // compressed to "::".
                if (leadingZero) {
                    sb.append('0');
                }
                if (i + 1 < addrBuffer.length) {
                    sb.append(':');
                }
            }
        }
        return sb.toString();
    }
}
