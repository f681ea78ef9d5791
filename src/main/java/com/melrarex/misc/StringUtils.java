package com.melrarex.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The class {@code StringUtils} contains some multifariously useful string
 * functions.
 */
public final class StringUtils {

    /** No constructor. The `class` is purely for static functions. */
    private StringUtils() {
    }

    /**
     * Concatenates the string representations of the specified objects,
     * separating them with the specified divider string.
     * 
     * @param s object with a {@code toString()} function
     * @param divider divider inserted between any two objects
     * @return concatenated string
     */
    public static String join(Object[] s, String divider) {
        // An empty array yields the empty string; a null array throws before any divider is used.
        String ret = "";
        if (s.length > 0) {
            StringBuilder sb = new StringBuilder();
            // The first element is written without a divider so that n elements get exactly n-1
            // dividers, e.g. {1,2,3} with "," gives "1,2,3". Null elements are appended as "null".
            sb.append(s[0]);
            for (int i = 1; i < s.length; i++) {
                sb.append(divider).append(s[i]);
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Concatenates the string representations of the specified objects,
     * separating them with the specified divider string.
     * 
     * @param s object with a {@code toString()} function (List)
     * @param divider divider inserted between any two objects
     * @return concatenated string
     */
    public static String join(List<Object> s, String divider) {
        // The list is copied to an array so both overloads share one joining rule.
        return join(s.toArray(), divider);
    }

    /**
     * @param string string to split
     * @param divider nonempty substring which is used as separator
     * @return array of tokens
     */
    public static String[] split(String string, String divider) {
        // Null input returns null rather than an empty array, so callers must check for null.
        if (string == null) {
            return null;
        }
        List<String> strings = new ArrayList<String>();
        int stringLength = string.length();
        // The loop advances i by hand: either past the found divider or straight to the end, which
        // ends the loop after the last token.
        for (int i = 0; i < stringLength;) {
            int nextIndex = string.indexOf(divider, i);
            if (nextIndex == -1) {
                strings.add(string.substring(i));
                i = stringLength;
            } else {
                strings.add(string.substring(i, nextIndex));
                // Skipping the whole divider length lets multi-character dividers work; an empty
                // divider would never advance i and the loop would not end.
                i = nextIndex + divider.length();
            }
        }
        // deal with end-special case:
        if (strings.size() == 0 || string.endsWith(divider)) {
            strings.add("");
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Returns the index within <i>stringS</i> of the first occurance of any of
     * the characters in the <i>stringC</i> string, starting at
     * <i>startAtIndex</i>. If no occurence is found, -1 is returned.
     */
    private static int indexOfChars(String stringS, String stringC,
            int startAtIndex) {
        int stringSLen = stringS.length();
        for (int i = startAtIndex; i < stringSLen; i++) {
            boolean found;
            // A character counts as a separator if it occurs anywhere in stringC, so the order and
            // repetition of stringC do not matter.
            found = (stringC.indexOf(stringS.charAt(i), 0) != -1);
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same as
     * {@link com.melrarex.misc.StringUtils#split(String,String)}, but 'chars'
     * is treated as a list of chars used as separator.
     * 
     * @param string string to split
     * @param chars characters that are used as a separator
     * @return array of tokens
     */
    public static String[] splitByChars(String string, String chars) {
        if (string == null) {
            return null;
        }
        List<String> strings = new ArrayList<String>();
        int stringLength = string.length();
        // Remembers where the last separator was so a separator in the final position can be
        // detected after the loop.
        int lastMatch = -1;
        for (int i = 0; i < stringLength;) {
            int nextIndex = indexOfChars(string, chars, i);
            if (nextIndex == -1) {
                strings.add(string.substring(i));
                i = stringLength;
            } else {
                lastMatch = nextIndex;
                strings.add(string.substring(i, nextIndex));
                // Separators are single characters, so the next token starts one past the match;
                // adjacent separators yield empty tokens, e.g. "a;;b" gives {"a","","b"}.
                i = nextIndex + 1;
            }
        }
        // deal with end-special case:
        if (strings.size() == 0 || lastMatch == stringLength - 1) {
            strings.add("");
        }
        return strings.toArray(new String[strings.size()]);
    }

    public static long parseLong(String s) throws NumberFormatException {
        long ret;
        // A "0x" string of exactly 18 characters carries 16 hex digits, which Long.decode rejects
        // above the signed range. Each 8-digit half is parsed separately and combined, so
        // "0xFFFFFFFFFFFFFFFF" yields -1.
        if ((s.startsWith("0X") || s.startsWith("0x")) && s.length() == 18) {
            ret = (Long.parseLong(s.substring(2, 10), 16) << 32)
                    | Long.parseLong(s.substring(10), 16);
        } else {
            // All other forms go through Long.decode, which accepts decimal, "0x", "#", octal with
            // a leading 0, and a sign.
            ret = Long.decode(s).longValue();
        }
        return ret;
    }

    /**
     * Operator: {@code string -> long[]}.
     * 
     * @param s String containing a list of decimal or hexadecimal strings
     *            separated by any combination of blanks, commata, or
     *            semicolons.
     * @return long[] The list of the strings' values.
     */
    public static long[] parseLongList(String s) {
        List<Long> ret = new ArrayList<Long>();
        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                // Any run of blanks, commas or semicolons counts as one separator, so "1,,2; 3"
                // yields three values.
                StringTokenizer st = new StringTokenizer(s, " ,;");
                while (st.hasMoreTokens()) {
                    // An unparsable token throws NumberFormatException and discards everything
                    // parsed so far.
                    long myInt = parseLong(st.nextToken().trim());
                    ret.add((Long) myInt);
                }
            }
        }
        // Null, empty or blank input gives an empty array, never null.
        long r[] = new long[ret.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ret.get(i);
        }
        return r;
    }

    /**
     * Operator: {@code string -> int[]}.
     * 
     * @param s String containing a list of decimal or hexadecimal (HEX_STRING)
     *            strings separated by any combination of blanks, commata, or
     *            semicolons.
     * @return int[] The list of the strings' values.
     */
    public static int[] parseIntList(String s) {
        List<Integer> ret = new ArrayList<Integer>();
        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                StringTokenizer st = new StringTokenizer(s, " ,;");
                while (st.hasMoreTokens()) {
                    // Integer.decode has no 64-bit split path like parseLong, so "0xFFFFFFFF" is
                    // out of range here and throws NumberFormatException.
                    Integer myInt = Integer.decode(st.nextToken().trim());
                    ret.add(myInt);
                }
            }
        }
        int r[] = new int[ret.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ret.get(i).intValue();
        }
        return r;
    }
}
