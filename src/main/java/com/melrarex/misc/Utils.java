package com.melrarex.misc;

import com.melrarex.vm.VM;

/**
 * The class {@code Utils} contains some useful functions.
 */
public final class Utils {

    /**
     * Copies the new array with the specified length.
     * 
     * @param array array that will be copied
     * @param length Length of the new array to be returned.
     */
    public static Object copyOfArray(Object array, int length) {
        // A negative length is rejected here before the range check in the three-argument
        // overload.
        if (0 <= length) {
            return copyOfArray(array, 0, length);
        } else {
            throw new NegativeArraySizeException();
        }
    }

    /**
     * Copies the new array with the specified length, starting at the specified
     * from index.
     * 
     * @param array array that will be copied
     * @param from starting index of the new array to be copied
     * @param to last index of the new array which will be exclusive
     */
    public static Object copyOfArray(Object array, int from, int to) {
        if (from <= to) {
            int alen = VM.arrayLength(array);
            // from may equal the array length, which gives a new array filled only with default
            // values.
            if ((alen >= from) && (0 <= from)) {

                int nlen = to - from; // new length

                // Only elements that exist in the source are copied; the rest of the new array
                // keeps default values. Example: a length 3 array with from 1 and to 5 gives
                // length 4 with 2 copied elements.
                int nclen = nlen < alen - from ? nlen : alen - from;
                // VM.newArray takes the source array as its first argument, so the copy is created
                // from the source array's type.
                Object nObj = VM.newArray(array, nlen);

                System.arraycopy(array, from, nObj, 0, nclen);

                return nObj;
            } else {
                throw new ArrayIndexOutOfBoundsException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Searches a string for a character or the position where it would be.
     * 
     * <p>
     * It uses a binary search algorithm. The string must be sorted in ascending
     * order, otherwise the result is undefined.
     * </p>
     * 
     * @param s the string that is searched for character e.
     * @param e the search character.
     * @return Returns the index in the string of the character that is searched
     *         for. If it cannot be found, the result is the index of the last
     *         character that is smaller than the searched one, or -1 if there
     *         is none.
     */
    public static int binarySearchRange(String s, char e) {
        int low = 0;
        int high = s.length() - 1;
        int mid = -1;
        char c = (char) 0;

        while (low <= high) {
            // (low+high)>>1 cannot overflow here because string indices are far below
            // Integer.MAX_VALUE/2.
            mid = (low + high) >> 1;
            c = s.charAt(mid);

            if (e > c) {
                low = mid + 1;
                continue;
            }

            if (e == c) {
                return mid;
            }

            high = mid - 1;
        }

        // mid is the last probed index. If e is below that character, step back one so mid points
        // at the last smaller character. Example: "aceg" with 'd' gives 1. An empty string gives
        // -1.
        mid = mid - ((e < c) ? 1 : 0);

        return mid;
    }

    /**
     * Searches a string for a character.
     * 
     * <p>
     * It uses a binary search algorithm. The string must be sorted in ascending
     * order, otherwise the result is undefined.
     * </p>
     * 
     * @param s the string that is searched for character e.
     * @param e the search character.
     * @return Returns the index in the string of the character that is searched
     *         for. If it cannot be found, the result is -1.
     */
    public static int binarySearch(String s, char e) {

        int index;

        index = binarySearchRange(s, e);
        // The range search returns a neighbour index when e is absent, so the character is
        // compared again here.
        if ((index >= 0) && (s.charAt(index) == e)) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Compares sequence number mod size
     * <p>
     * Example: SEQ_MOD = 0xFF
     * <ul>
     * <li>ringCmp(0x00, 0x10, 0x00, 0xff) => -1</li>
     * <li>ringCmp(0x12, 0x10, 0x00, 0xff) => 1</li>
     * <li>ringCmp(0x12, 0x12, 0x00, 0xff) => 0</li>
     * </ul>
     * </p>
     * 
     * @param s Sequence number
     * @param c Sequence number to be compared with s
     * @param start Start of sequence number range
     * @param end End of sequence number range
     * @return
     * <ul>
     * <li><0, if sequence number s is lower than c</li>
     * <li>>0, if sequence number s is higher than c</li>
     * <li>0, if sequence number s is equal to c</li>
     * </ul>
     */
    public static int ringCmp(int s, int c, int start, int end) {

        if (s == c) {
            return 0;
        }

        // Half the ring size is the cutoff: a gap smaller than half counts as forward, a larger
        // gap as wrapped around. With range 0..0xff, mid is 0x7f.
        int mid = (end - start) >>> 1;

        // Example with 0..0xff: s=0x02 and c=0xF0 gives c-s=0xEE, which is greater than 0x7f, so s
        // counts as higher because it has wrapped past c.
        if (((s > c) && (s - c < mid)) || ((s < c) && (c - s > mid))) {
            return 1;
        } else {
            return -1;
        }
    }

}
