package com.melrarex.driver.device.at86rf231;

import com.melrarex.radio.RadioDriverException;

/**
 * An AES128Provider that is implemented using the CBC mode of the AT86RF231.
 */
public class AES128ProviderCBC extends AbstractAES128Provider {

    /** the initialization vector */
    protected byte[] iv;

    /**
     * Creates a new instance with the 128 bit key and the initialization vector
     * (IV).
     * 
     * @param transceiver
     *            the AT86RF231 instance
     * @param key
     *            the byte array that contains the key.
     * @param iv
     *            the byte array that contains the IV
     * @throws IllegalArgumentException
     *             if the transceiver is null or
     *             if the iv is not null and its length is less than 16
     */
    public AES128ProviderCBC(AT86RF231 transceiver, byte[] key, byte[] iv) {
        // The key is checked by the superclass; the transceiver null check happens after
        // super(key).
        super(transceiver, key);
        // A null iv is let through and handed to aesDecryptCBC and aesEncryptCBC as it is. A
        // longer array is accepted; this class itself reads no bytes of it.
        if (iv != null && iv.length < Constants.AES_BLOCK_SIZE) {
            throw new IllegalArgumentException();
        }
        // The array is stored by reference, so later changes by the caller affect later
        // operations.
        this.iv = iv;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melrarex.driver.device.at86rf231.AbstractAES128Provider#decrypt0(byte[],
     * int, byte[], int, int)
     */
    @Override
    protected void decrypt0(byte[] src, int srcOff, byte[] dst, int dstOff,
            int len) throws RadioDriverException {
        transceiver.aesDecryptCBC(src, srcOff, dst, dstOff, len, iv);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melrarex.driver.device.at86rf231.AbstractAES128Provider#encrypt0(byte[],
     * int, byte[], int, int)
     */
    @Override
    protected void encrypt0(byte[] src, int srcOff, byte[] dst, int dstOff,
            int len) throws RadioDriverException {
        // The same iv is passed on every call; this class never advances it between calls.
        transceiver.aesEncryptCBC(src, srcOff, dst, dstOff, len, iv);
    }
}
