package com.melrarex.driver.device.at86rf231;

import com.melrarex.radio.ieee_802_15_4.AES128Provider;

/**
 * An abstract AES128Provider that uses the AT86RF231 for the crypto
 * operations.
 * 
 */
public abstract class AbstractAES128Provider extends AES128Provider {

    /** the AT86RF231 instance */
    protected AT86RF231 transceiver;

    /** the decrypt key */
    protected byte[] decryptKey;

    /**
     * Creates a new instance with the 128 bit key.
     * 
     * @param transceiver
     *            a transceiver driver instance
     * @param key
     *            the byte array that contains the key.
     * @throws IllegalArgumentException
     *             if the transceiver is null
     */
    public AbstractAES128Provider(AT86RF231 transceiver, byte[] key) {
        // The key is handed to AES128Provider, which stores it in the field key used below.
        super(key);
        if (transceiver == null) {
            throw new IllegalArgumentException();
        }
        this.transceiver = transceiver;
    }

    /**
     * Decrypts the <code>src</code> starting at the offset <code>srcOff</code>.
     * The resulting dst will be written starting at the offset <code>dstOff</code>.
     * 
     * @param src
     *            the byte array that contains the cipher
     * @param srcOff
     *            the offset in the src
     * @param dst
     *            the byte array for writing the clear text
     * @param dstOff
     *            the offset in the dst
     * @param len
     *            the length of the cipher
     * @throws Exception
     *             if the operation fails
     */
    protected abstract void decrypt0(byte[] src, int srcOff, byte[] dst,
            int dstOff, int len) throws Exception;

    /**
     * Encrypts the <code>src</code> starting at the offset <code>srcOff</code>.
     * The resulting dst will be written starting at the offset <code>dstOff</code>.
     * 
     * @param src
     *            the byte array that contains the clear text
     * @param srcOff
     *            the offset in the src
     * @param dst
     *            the byte array for writing the cipher
     * @param dstOff
     *            the offset in the dst
     * @param len
     *            the length of the clear text
     * @throws Exception
     *             if the operation fails
     */
    protected abstract void encrypt0(byte[] src, int srcOff, byte[] dst,
            int dstOff, int len) throws Exception;

    /**
     * Ensures that the initialized decrypt key is ready for decrypting.
     */
    protected void ensureDecryptKey() {
        // The decrypt key is derived once and cached; it is never reset, so the key must not
        // change for this instance.
        if (decryptKey == null) {
            try {
                // encrypting one block leaves the decrypt key in the AES key register
                byte[] dk = new byte[Constants.AES_BLOCK_SIZE];
                transceiver.aesSetKey(key);
                // The block content does not matter: a zero block is encrypted in place only for
                // its side effect on the key register.
                encrypt0(dk, 0, dk, 0, Constants.AES_BLOCK_SIZE);
                // The same array is reused to hold the key read back, overwriting the ciphertext.
                transceiver.aesGetKey(dk);
                decryptKey = dk;
            } catch (Exception e) {
                // Checked failures are wrapped so callers of ensureDecryptKey need not declare
                // Exception.
                throw new RuntimeException(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.AES128Provider#encrypt(byte[], int,
     * byte[], int, int)
     */
    @Override
    public void encrypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len)
            throws Exception {
        // Locking on the transceiver keeps key loading and the operation from mixing with other
        // users of the same chip who also lock on it.
        synchronized (transceiver) {
            int state = transceiver.getState();
            try {
                // The AES unit is used only after the radio is moved out of SLEEP or TRX_OFF into
                // TX_ON; other states are left as they are.
                if (state == Constants.STATE_SLEEP
                        || state == Constants.STATE_TRX_OFF) {
                    transceiver.setState(Constants.STATE_TX_ON);
                }
                transceiver.aesSetKey(key);
                encrypt0(src, srcOff, dst, dstOff, len);
            } finally {
                // The previous low-power state is restored even when encryption throws; active
                // states were never changed, so they are not touched.
                if (state == Constants.STATE_SLEEP
                        || state == Constants.STATE_TRX_OFF) {
                    transceiver.setState(state);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.AES128Provider#decrypt(byte[], int, byte[], int, int)
     */
    @Override
    public void decrypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len)
            throws Exception {
        synchronized (transceiver) {
            int state = transceiver.getState();
            try {
                if (state == Constants.STATE_SLEEP
                        || state == Constants.STATE_TRX_OFF) {
                    transceiver.setState(Constants.STATE_TX_ON);
                }
                // This is called inside the state change above, because deriving the key also runs
                // an encryption on the chip.
                ensureDecryptKey();
                // Decryption loads the derived key, not the original key that encrypt() loads.
                transceiver.aesSetKey(decryptKey);
                decrypt0(src, srcOff, dst, dstOff, len);
            } finally {
                if (state == Constants.STATE_SLEEP
                        || state == Constants.STATE_TRX_OFF) {
                    transceiver.setState(state);
                }
            }
        }
    }
}
