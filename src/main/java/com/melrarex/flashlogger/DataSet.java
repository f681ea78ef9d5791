package com.melrarex.flashlogger;

/**
 * A data set of a flash logger: a window over a byte array, with the flag telling whether its
 * checksum was found valid. The readers hand in the flash position it was read from.
 */
public class DataSet {

    private final byte[] data;

    private final boolean ok;

    /**
     * The array is kept, not copied. The window always spans the whole array.
     */
    public DataSet(byte[] data, boolean ok, int position) {
        this.data = data;
        this.ok = ok;
    }

    public byte[] getBuffer() {
        return data;
    }

    /** Index of the data's first byte in {@link #getBuffer()}. */
    public int getOffset() {
        // Always 0; getLength is the whole array.
        return 0;
    }

    public int getLength() {
        return data.length;
    }

    /** true when the checksum of the data was valid. */
    public boolean isOk() {
        return ok;
    }
}
