/*
 * Holds one parsed command-line argument as a key and value, with typed getters that either throw
 * ArgElementException or fall back to a default when the value is missing or invalid. Args builds
 * these elements. A failed lookup yields an element whose key and value are both null and whose
 * forKey holds the requested key, so isNull() reports the miss and error messages still name the
 * key that was asked for.
 */
package com.melrarex.commander.misc;

public class ArgElement {
    public String key;
    public String value;
    public String forKey; // Only set if the key was not found

    /**
     * Used for a lookup miss: key and value stay null, so isNull() is true.
     */
    ArgElement(String forKey) {
        this.forKey = forKey;
    }

    /**
     * A miss element has no key of its own, so this picks the requested key for the exception
     * text.
     */
    private String forKey() {
        return forKey != null ? forKey : key;
    }

    public ArgElement(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public boolean isNull() {
        return key==null && value==null;
    }

    public boolean isNullValue() {
        return value==null;
    }

    public boolean isNullKey() {
        return key==null;
    }

    public String getValue() {
        if (value==null) {
            throw new ArgElementException("Arg value not set for key " + forKey());
        }
        return value;
    }

    public String getValue(String defaultValue) {
        if (value==null) {
            return defaultValue;
        }
        return value;
    }

    public int getValueInt() {
        // An empty value is rejected here as well, so "-port=" fails instead of reaching
        // Integer.parseInt with an empty string.
        if (value==null || value.length()==0) {
            throw new ArgElementException("Arg value not set for key " + forKey());
        }
        // A "0x" prefix selects hex: "0x1F" gives 31; "31" parses as decimal.
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    /**
     * Any failure gives defaultValue: a missing value, an empty value, or a NumberFormatException
     * from text such as "abc".
     */
    public int getValueInt(int defaultValue) {
        try {
            return getValueInt();
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Both bounds are inclusive. With range 1..10, 10 is returned and 11 throws.
     */
    public int getValueInt(int minVal, int maxVal) {
        int val = getValueInt();
        if (val < minVal || val > maxVal) {
            throw new ArgElementException("Arg value out of range for key " + forKey());
        }
        return val;
    }

    public int getValueInt(int minVal, int maxVal, int defaultValue) {
        try {
            return getValueInt(minVal, maxVal);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public boolean getValueBool() {
        // A key given without a value, such as "-verbose", counts as true.
        if (key != null && value == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        // Only "false", ignoring case, gives false, so "0" or "no" give true. A miss element
        // reaches the null check above and gives false.
        return !value.equalsIgnoreCase("false");
    }

    public boolean equalsValue(String string) {
        return value==null ? false : value.equals(string);
    }

    public boolean equalsValueIgnoreCase(String string) {
        return value==null ? false : value.equalsIgnoreCase(string);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

    public static class ArgElementException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ArgElementException() {
        }

        public ArgElementException(String message) {
            super(message);
        }
    }
}
