/*
 * Static helpers that count and locate line breaks, treating "\r\n", a lone "\r" and a lone "\n"
 * each as one break, plus a hex-string decoder.
 */
package com.melrarex.commander.misc;

public class StringUtils {

    public static int countNewlines(String s) {
    	int count = 0;
    	for (int i=0, len=s.length(); i<len; i++) {
        	char c = s.charAt(i);
        	if (c=='\r') {
        		count++;
        		// Skipping the "\n" counts "\r\n" once, so "a\r\nb\nc\r" gives 3.
        		if (i<len-1 && s.charAt(i+1)=='\n') {
        			i++;
        		}
        	}
        	else if (c=='\n') {
        		count++;
        	}
    	}
    	return count;
    }

    /**
     * Returns the text after the n-th line break counted from the end. For "a\nb\nc", n=1 gives
     * "c" and n=2 gives "b\nc". With fewer than n breaks, i runs down to -1 and the whole string
     * is returned.
     */
    public static String rStripLines(String s, int n) {
    	if (n <= 0) {
    		return "";
    	}
    	int i = s.length() - 1;
    	int count = 0;
    	for (; i>=0; i--) {
    		char c = s.charAt(i);
			if (c=='\n') {
				if (++count >= n) {
					break;
				}
				if (i > 0 && s.charAt(i-1)=='\r') {
					i--;
				}
			} else if (c=='\r' && ++count >= n) {
				break;
			}
    	}
		return s.substring(i+1);
	}

    public static int getLineBreakOffset(String s, int fromIndex) {
        // A '\n' anywhere is preferred over an earlier '\r', so "a\rb\n" gives 3, not 1.
        int offset = s.indexOf('\n', fromIndex);
        if (offset == -1) {
            offset = s.indexOf('\r', fromIndex);
        }
        return offset;
    }

    public static int getLineBreakOffset(String s) {
        return getLineBreakOffset(s, 0);
    }

    public static int getLastLineBreakOffset(String s) {
        int offset = s.lastIndexOf('\n');
        if (offset == -1) {
            offset = s.lastIndexOf('\r');
        }
        return offset;
    }

    /**
     * The input must have an even length of hex digits; "0aFF" gives {10, -1}. An odd length makes
     * charAt(i + 1) throw.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
