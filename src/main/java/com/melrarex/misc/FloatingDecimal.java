package com.melrarex.misc;

/**
 * Class to generate decimal representation of <code>float</code> and
 * <code>double</code> values. Sample usage:
 * 
 * <pre>
 * float f = 1.0f / 3.0f;
 * System.out.printf(&quot;float: %s&quot;, new FloatingDecimal(f).toJavaFormatString());
 * double d = 1.0 / 3.0;
 * System.out.printf(&quot;double: %s&quot;, new FloatingDecimal(d).toJavaFormatString());
 * </pre>
 * 
 */
public class FloatingDecimal {

    /**
     * Maximum number of decimal digits kept for <code>double</code> values
     */
    public static final int MAX_DIGITS = 16;

    /**
     * Approximate value of log_10(2)
     */
    public static final float BIN2DEC = 0.30103F;

    /**
     * Decimal digit characters
     */
    private char[] digits;

    /**
     * Number of digits in the decimal representation
     */
    private int numDigits;

    /**
     * Decimal exponent: value is 0.digits[0...numDigits-1] x 10^decExp.
     * For special values: -1=NaN, 0=zero, 1=Infinity
     */
    private int decExp;

    /**
     * Sign of the <code>double</code> / <code>float</code> : 0=plus, 1=minus
     */
    private int sign;

    /**
     * Creates a decimal representation of a double-precision float.
     * 
     * @param value value
     */
    public FloatingDecimal(double value) {
        // Double layout: 1 sign bit, 11 exponent bits (bias 1023), 52 fraction bits; the masks
        // below split those fields.
        long dBits = Double.doubleToLongBits(value);
        long fractBits = dBits & 0x000FFFFFFFFFFFFFL;
        int floatBits = (int)((dBits & 0x7FF0000000000000L) >>> (52));
        sign = (int)((dBits >>> 63));
        // An all-ones exponent (2047) marks NaN or Infinity; decExp encodes which, and digits
        // stays null so the formatters use toSpecialString.
        if (floatBits == 2047) { // NaN or Infinity
            decExp = fractBits == 0L ? 1 : -1;
            return;
        }
        // Positive and negative zero both stop here with digits null, so both print as "0.0"
        // without a sign.
        if (floatBits == 0 && fractBits == 0L) { // Zero?
            decExp = 0;
            return;
        }
        if (floatBits == 0) { // subnormal: shift the fraction up to bit 52
            floatBits = 1;
            while ((fractBits & 0x0010000000000000L) == 0L) {
                fractBits <<= 1;
                floatBits--;
            }
        }
        // ORing in bit 52 restores the implicit leading one, giving a 53-bit mantissa. The
        // exponent is passed plus one so that the value reads as 0.1xxx x 2^biasedExp. Subnormals
        // are shifted above so that they also take this path.
        setDigits(floatBits -1023 + 1, fractBits | 0x0010000000000000L, 53);
    }

    /**
     * Creates a decimal representation of a single-precision float
     * 
     * @param value value
     */
    public FloatingDecimal(float value) {
        // Float layout: 1 sign bit, 8 exponent bits (bias 127), 23 fraction bits.
        int floatBits = Float.floatToIntBits(value);
        int fractBits = floatBits & 0x007FFFFF;
        int exp = (floatBits & 0x7f800000) >>> 23;
        sign = floatBits >>> 31;
        if (exp == 255) { // NaN or Infinity
            decExp = fractBits == 0 ? 1 : -1;
            return;
        }
        if (exp == 0 && fractBits == 0) { // Zero?
            decExp = 0;
            return;
        }
        if (exp == 0) { // subnormal: shift the fraction up to bit 23
            exp = 1;
            while ((fractBits & 0x00800000) == 0) {
                fractBits <<= 1;
                exp--;
            }
        }
        // Bit 23 is the implicit leading one, giving a 24-bit mantissa; the exponent is plus one
        // as in the double constructor.
        setDigits(exp - 127 + 1, fractBits | 0x00800000, 24);
    }

    /**
     * Creates a decimal representation of a single- or double-precision float
     * 
     * @param biasedExp unbiased binary exponent plus one
     * @param fract fraction (mantissa) including the implicit leading bit
     * @param fractLgt number of bits in fraction (mantissa)
     */
    private void setDigits(int biasedExp, long fract, int fractLgt) {
        StringBuilder builder = new StringBuilder();
        // Example: for a double, fractLgt 53 gives 11, so fract << 11 puts the leading mantissa
        // bit at bit 63.
        int frLgtMsb = 64 - fractLgt; // shift that moves the fraction MSB to bit 63
        int leadingZeros = 0; // zeros inserted before the fractional digits
        long frSb = 0; // fraction bits after the binary point, left-aligned
        BigInt frBigMsb = BigInt.fromInt(1);
        // All mantissa bits lie in the integer part, so the value is an exact integer and BigInt
        // prints it directly.
        if (biasedExp >= fractLgt) {
            // value is large, convert fraction to product
            // equal to (fract x 2^(biasedExp - fractLgt))
            BigInt bigI = BigInt.fromLong(fract);
            bigI.mulPow2(biasedExp - fractLgt);
            char[] bigIDigits = bigI.getDigits();
            // Element 0 of the BigInt digit array holds the digit count. At most MAX_DIGITS digits
            // are kept, but decExp still records the full count.
            builder.append(bigIDigits, 1, bigIDigits[0] > MAX_DIGITS ? MAX_DIGITS : bigIDigits[0]);
            decExp = bigIDigits[0]; // number of digits
        } else {
            if (biasedExp > 0) {
                // value has some bits in the whole part and some
                // bits in the fractional part
                int newfrLgtMsb = fractLgt - biasedExp;
                // The integer part fits in a long here, because biasedExp < fractLgt <= 63.
                builder.append(Long.toString(fract >>> newfrLgtMsb));
                decExp += builder.length();
                // This keeps only the fractional bits, left-aligned at bit 63, so the sign bit is
                // the next bit after the binary point.
                frSb = fract << (frLgtMsb + fractLgt - newfrLgtMsb);
                if (frSb > 0L) {
                    // count the leading zero bits of the fractional part
                    int frYLgtMsb = 0;
                    // Each shift moves the next fractional bit toward bit 63. The count gives the
                    // scale for frBigMsb, which holds 5^k for the current bit weight 2^-k.
                    while (frSb > 0L) {
                        frSb = frSb << 1;
                        frYLgtMsb++;
                    }
                    frBigMsb.mulPow5(frYLgtMsb);
                    // approximate number of leading decimal zeros
                    leadingZeros = (int)((frYLgtMsb + 1) * BIN2DEC);
                }
            } else {
                // value < 1: all bits are in the fractional part
                frSb = fract << frLgtMsb;
                if (biasedExp < 0) {
                    frBigMsb.mulPow5(-biasedExp);
                    // approximate decimal magnitude of the value
                    decExp += (int)((biasedExp - 1) * BIN2DEC);
                }
            }
        }
        // convert the remaining fraction bits: each bit contributes 5^k
        if (frSb != 0L) {
            BigInt bigIVal = null;
            int yLgt = 0;
            // Each iteration moves one decimal place further: the running sum is multiplied by 10
            // and the weight by 5, so bit k adds 5^k scaled to 10^-k. A negative long means bit
            // 63, the current bit, is set.
            while (frSb != 0L) {
                if (bigIVal != null)
                    bigIVal.mul10();
                frBigMsb.mul5();
                if (frSb < 0L) { 
                    // current bit is set
                    if (bigIVal == null) {
                        bigIVal = frBigMsb.clone();
                        // yLgt tracks the digit count the sum would have if it kept its first
                        // width. The scale is fixed at the first set bit.
                        yLgt = bigIVal.numDecimals();
                    } else {
                        bigIVal.add(frBigMsb);
                    }
                }
                frSb = frSb << 1;
                yLgt++;
            }
            // If the sum did not grow a digit, the estimated magnitude was one too high; the
            // result drops a leading zero or bumps decExp. bigIVal is non-null because frSb had at
            // least one set bit.
            boolean wh = bigIVal.numDecimals() == yLgt;
            if (wh) {
                if (leadingZeros > 0) {
                    --leadingZeros;
                } else {
                    decExp += 1;
                }
            }
            if (leadingZeros > 0) {
                for (int j = 0; j < leadingZeros; j++) {
                    builder.append('0');
                }
            }
            char[] bigIDigits = bigIVal.getDigits();
            builder.append(bigIDigits, 1, bigIDigits[0]);
        }
        digits = new char[builder.length()];
        builder.getChars(0, builder.length(), digits, 0);
        numDigits = digits.length;
        return;
    }

    /**
     * Normalizes intermediate representation of the decimal digits
     * <ul>
     * <li>Ensures max.number of digits is MAX_DIGITS</li>
     * <li>Removes trailing zeros</li>
     * <li>Rounds up trailing nines when MAX_DIGITS digits are used</li>
     * </ul>
     */
    private void normalize() {
        if (digits != null  &&  numDigits > 0){
            // Limit the number of digits to MAX_DIGITS
            if (numDigits > MAX_DIGITS) {
                // Only the visible length is cut; the extra digits stay in the array but are
                // ignored.
                numDigits = MAX_DIGITS;
            }
            // Remove trailing zeros.
            if (digits[numDigits -1] == '0'){
                int i = numDigits -1;
                for (; i >= 0 && digits[i] == '0'; i--) {
                    numDigits--;
                }
            }
            int i = numDigits -1;
            // When a value is cut at MAX_DIGITS, a run of trailing 9s is rounded up. Example:
            // 0.1999…9 (16 digits) becomes 0.2.
            if (numDigits == MAX_DIGITS  &&  digits[i] == '9'){
                for (; i >= 0 && digits[i] == '9'; i--) {
                    /*
                     * When all digits up to i are 9s the code below
                     * scans to the next smaller digit that is not 9
                     * (at position i-1). The digit is then increased
                     * by one.
                     */
                    if (i > 0  &&  digits[i -1] != '9'){
                        digits[i -1]++;
                        numDigits = i;
                        break;
                        }
                    }
                // If every digit is 9, the value rounds to 0.1 x 10^(decExp+1).
                if (i < 0  &&  digits[0] == '9'){
                    numDigits = 1;
                    digits[0] = '1';
                    decExp += 1;
                    }
                }
            }
    }

    /**
     * Returns a string representation of Infinity, NaN, 0.0
     * 
     * @return string representation of Infinity, NaN or 0.0
     */
    private String toSpecialString() {
        // This follows the decExp encoding set in the constructors: -1 for NaN, 0 for zero, 1 for
        // Infinity.
        if (decExp < 0) {
            return "NaN";
        } else if (decExp == 0) {
            return "0.0";
        } else if (decExp > 0) {
            return (sign == 0) ? "Infinity" : "-Infinity";
        }
        return null;
    }

    /**
     * Formats decimal digits in Java language format.
     * 
     * @return Formatted string
     */
    public String toJavaFormatString() {
        if (digits == null) {
            return toSpecialString();
        }
        normalize();
        // The extra 10 slots cover the sign, "0.", the padding zeros and an exponent such as
        // "E-324".
        char[] result = new char[numDigits + 10];
        int i = 0, j = 0; // i index to digits, j index to result
        if (sign == 1) {
            result[j++] = '-';
        }
        // Plain notation is used for magnitudes in [1e-3, 1e7). Outside that range exponent
        // notation is used, in the style of Double.toString.
        if (decExp > 0 && decExp <= 7) {// 0 < decExp <= 7
            // have integer before decimal point
            int r;
            for (r = 0; (r < decExp) && (i < numDigits); r++) {
                result[j++] = digits[i++]; // copy integer part
            }
            for (; r < decExp; r++) {
                // decimal pt after all digits, but before decimal pt
                result[j++] = '0';
            }
            result[j++] = '.';
            // digits after decimal pt
            if (i < numDigits) {
                for (int k = 0; i < numDigits; k++) {
                    // copy remaining digits
                    result[j++] = digits[i++];
                }
            } else {
                result[j++] = '0';
            }
        } else if (decExp <= 0 && decExp >= -2) { // -3 < decExp <= 0
            // have 0.00ddd
            result[j++] = '0';
            result[j++] = '.';
            for (int r = decExp; r < 0; r++) {
                result[j++] = '0';
            }
            for (; i < numDigits; i++) {
                result[j++] = digits[i];
            }
        } else { // decExp > 7, decExp < -2
            // exp notation
            // have d.ddddd
            result[j++] = digits[i++];
            result[j++] = '.';
            // remaining digits after decimal point
            if (i < numDigits) {
                for (int k = 0; i < numDigits; k++) {
                    result[j++] = digits[i++];
                }
            } else {
                result[j++] = '0'; // show like 2.0E5, not 2.E5
            }
            result[j++] = 'E';
            // value is d.dddd*10^(decExp -1)
            String etmp = Integer.toString(decExp - 1);
            etmp.getChars(0, etmp.length(), result, j);
            j += etmp.length();
        }
        return new String(result, 0, j);
    }

    @Override
    public String toString() {
        if (digits == null) {
            return toSpecialString();
        }
        // normalize() changes numDigits and decExp in place, so calling it more than once must
        // leave the values unchanged.
        normalize();
        StringBuilder s = new StringBuilder(numDigits+10);
        if (sign == 1) {
            s.append('-');
        }
        s.append('0').append('.');
        s.append(digits, 0, numDigits);
        s.append('e').append(decExp);
        return s.toString();
    }
}
