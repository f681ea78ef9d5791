package com.melrarex.misc;

/**
 * Fixed point number with two decimal places.
 * <p>
 * Special cases are: NaN (value -32767), Infinity (value 32767), -Infinity
 * (value -32768).
 * 
 * 
 */
public final class Float100 extends Number {

    /**
     * Short.MAX_VALUE and the two lowest short values are kept for the special cases, so ordinary
     * values run from -327.66 to 327.66.
     */
    public final static int MAX_VALUE = Short.MAX_VALUE - 1;

    public final static int MIN_VALUE = -MAX_VALUE;

    public final static int NaN = Short.MIN_VALUE + 1;

    public final static int POSITIVE_INFINITY = Short.MAX_VALUE;

    public final static int NEGATIVE_INFINITY = Short.MIN_VALUE;

    private int value;

    /**
     * Creates a new Float100 with a given value. 100 means 1.00. 12345 means
     * 123.45.
     * 
     * @param value
     *            value with two decimals
     */
    public Float100(int value) {
        // The value is cut to 16 bits, e.g. 40000 becomes -25536, matching what the two-byte field
        // in DataBuffer holds.
        this.value = (short) value;
    }

    /**
     * Creates a new Float100 with a given double value.
     * 
     * @param value
     *            value
     */
    public Float100(double value) {
        this.value = encode(value);
    }

    /**
     * Encodes given double to internal float100 representation.
     * 
     * @param value
     *            double value to encode
     * @return encoded double
     */
    public static int encode(double value) {
        if (value == Double.NEGATIVE_INFINITY) {
            return NEGATIVE_INFINITY;
        } else if (value == Double.POSITIVE_INFINITY) {
            return POSITIVE_INFINITY;
        } else if (value != value) {
            return NaN;
        } else {
            double d = Math.round(value * 100.0);
            int v = (int) d;
            // Both the rounded double and the cast int are checked, since the cast saturates at
            // the int limits for huge values.
            if (d > MAX_VALUE || v > MAX_VALUE) {
                return POSITIVE_INFINITY;
            } else if (d < MIN_VALUE || v < MIN_VALUE) {
                return NEGATIVE_INFINITY;
            } else {
                return v;
            }
        }
    }

    /**
     * Decodes given internal float100 representation to double value.
     * 
     * @param value
     *            int representation to decode
     * @return decoded double
     */
    public static double decode(int value) {
        short v = (short) value;
        // Comparing as a short makes the special codes match even when the int came in with other
        // high bits.
        switch (v) {
        case NEGATIVE_INFINITY:
            return Double.NEGATIVE_INFINITY;
        case NaN:
            return Double.NaN;
        case POSITIVE_INFINITY:
            return Double.POSITIVE_INFINITY;
        default:
            return ((double) v) / 100.0;
        }
    }

    /**
     * Returns internal representation.
     * 
     * @return internal representation
     */
    public int getValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return decode(value);
    }

    @Override
    public float floatValue() {
        return (float) decode(value);
    }

    @Override
    public int intValue() {
        // Goes through float, so the special codes become the float infinity and NaN casts.
        return (int) floatValue();
    }

    @Override
    public long longValue() {
        return (long) floatValue();
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj == this) || ((obj instanceof Float100) && (this.value == ((Float100) obj).value)));
    }

    @Override
    public int hashCode() {
        return value;
    }

    /**
     * Checks if represented value is Infinite.
     * 
     * @return whether value is Infinite or not
     */
    public boolean isInfinite() {
        return Float.isInfinite(floatValue());
    }

    /**
     * Checks is represented value is NaN.
     * 
     * @return whether value is NaN or not
     */
    public boolean isNaN() {
        return Float.isNaN(floatValue());
    }

    @Override
    public String toString() {
        switch (value) {
        case NEGATIVE_INFINITY:
            return "-Infinity";
        case NaN:
            return "NaN";
        case POSITIVE_INFINITY:
            return "Infinity";
        default:
            // Builds digits from the magnitude, then adds the sign; e.g. -105 gives "-1.05" and
            // 1230 gives "12.3".
            int v = Math.abs(value);
            int i1 = v / 100;
            int i2 = v - (Math.abs(i1) * 100);
            String str = "" + i1 + "." + (i2 < 10 ? ("0" + i2) : i2);
            if (value < 0) {
                str = "-" + str;
            }
            // Only one trailing zero is removed, so 100 prints as "1.0".
            if (str.endsWith("0")) {
                return str.substring(0, str.length() - 1);
            } else {
                return str;
            }
        }
    }
}
