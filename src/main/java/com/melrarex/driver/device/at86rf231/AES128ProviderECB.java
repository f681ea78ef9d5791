package com.melrarex.driver.device.at86rf231;

import com.melrarex.radio.RadioDriverException;

/**
 * An AES128Provider that is implemented using the ECB mode of the AT86RF231.
 */
public class AES128ProviderECB extends AbstractAES128Provider {

	/**
	 * Creates a new AES128 provider.
	 * 
	 * @param transceiver
	 *            the transceiver instance
	 * @param key
	 *            the key as byte array
	 * @throws IllegalArgumentException
	 *             if the transceiver is null
	 */
	public AES128ProviderECB(AT86RF231 transceiver, byte[] key) {
		// No IV is kept: each block is processed on its own under the key.
		super(transceiver, key);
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
		// Called from decrypt() with the derived decrypt key already loaded and the transceiver
		// lock held.
		transceiver.aesDecryptECB(src, srcOff, dst, dstOff, len);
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
		transceiver.aesEncryptECB(src, srcOff, dst, dstOff, len);
	}

}
