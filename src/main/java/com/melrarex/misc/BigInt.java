/*
 * Builds an unsigned value from an int or long, scales it in place by powers of 2, 5 and 10 or
 * adds another value, then reads it out as decimal digits. Every multiplier is cut into factors
 * below 2^31 for the shared mulSmall loop.
 */
package com.melrarex.misc;

/**
 * Exact non-negative big integer for decimal conversion (FloatingDecimal). The value is kept as
 * base 10^9 limbs, least significant first, and every operation changes it in place.
 */
final class BigInt implements Cloneable {

    private static final int BASE = 1000000000;

    private int[] limbs;

    private int used;

    private BigInt(int[] limbs, int used) {
        this.limbs = limbs;
        this.used = used;
    }

    static BigInt fromInt(int value) {
        // Masking takes the int as unsigned, so -1 becomes 4294967295, limbs {294967295, 4}.
        return fromLong(value & 0xFFFFFFFFL);
    }

    static BigInt fromLong(long value) {
        // the long is taken as unsigned
        BigInt result = new BigInt(new int[4], 0);
        // After one unsigned division the quotient is below 2^63, so the loop's signed % and / are
        // exact; 2^64-1 gives limbs {709551615, 446744073, 18}.
        long high = Long.divideUnsigned(value, BASE);
        result.limbs[0] = (int) Long.remainderUnsigned(value, BASE);
        result.used = 1;
        while (high != 0) {
            result.limbs[result.used++] = (int) (high % BASE);
            high /= BASE;
        }
        return result;
    }

    /** Multiplies by a factor below 2^31. */
    private void mulSmall(long factor) {
        long carry = 0;
        for (int i = 0; i < used; i++) {
            // A limb is below 10^9 and the factor below 2^31, so the product stays under 2^61 and
            // fits the long.
            long v = limbs[i] * factor + carry;
            limbs[i] = (int) (v % BASE);
            carry = v / BASE;
        }
        while (carry != 0) {
            grow(used + 1);
            limbs[used++] = (int) (carry % BASE);
            carry /= BASE;
        }
    }

    private void grow(int size) {
        if (size > limbs.length) {
            int[] n = new int[Math.max(size, limbs.length * 2)];
            System.arraycopy(limbs, 0, n, 0, used);
            limbs = n;
        }
    }

    void mulPow2(int exp) {
        // Steps of at most 2^30 keep each factor below 2^31; exp 70 multiplies by 2^30, 2^30, then
        // 2^10.
        for (; exp > 0; exp -= 30) {
            mulSmall(1L << Math.min(exp, 30));
        }
    }

    void mulPow5(int exp) {
        // 5^13 = 1220703125 is the largest power of five below 2^31; exp 20 uses 5^13 then 5^7.
        for (; exp > 0; exp -= 13) {
            long f = 1;
            for (int i = Math.min(exp, 13); i > 0; i--) {
                f *= 5;
            }
            mulSmall(f);
        }
    }

    void mul5() {
        mulSmall(5);
    }

    void mul10() {
        mulSmall(10);
    }

    void add(BigInt other) {
        int n = Math.max(used, other.used);
        // The extra limb leaves room for a final carry; two limbs plus a carry stay below 2^31, so
        // the int sum cannot overflow.
        grow(n + 1);
        int carry = 0;
        for (int i = 0; i < n; i++) {
            int v = (i < used ? limbs[i] : 0) + (i < other.used ? other.limbs[i] : 0) + carry;
            carry = v >= BASE ? 1 : 0;
            limbs[i] = v - carry * BASE;
        }
        used = n;
        if (carry != 0) {
            limbs[used++] = carry;
        }
    }

    @Override
    public BigInt clone() {
        return new BigInt(limbs.clone(), used);
    }

    /** Number of decimal digits of the value (1 for zero). */
    int numDecimals() {
        return (used - 1) * 9 + Integer.toString(limbs[used - 1]).length();
    }

    /**
     * Decimal digits, most significant first, from element 1 on; element 0 holds their count.
     */
    char[] getDigits() {
        int count = numDecimals();
        char[] result = new char[count + 1];
        result[0] = (char) count;
        String top = Integer.toString(limbs[used - 1]);
        top.getChars(0, top.length(), result, 1);
        int pos = 1 + top.length();
        for (int i = used - 2; i >= 0; i--) {
            // Lower limbs are written right to left and zero-padded to nine digits, so limbs {5,
            // 1} give "1000000005".
            for (int d = 8, v = limbs[i]; d >= 0; d--, v /= 10) {
                result[pos + d] = (char) ('0' + v % 10);
            }
            pos += 9;
        }
        return result;
    }
}
