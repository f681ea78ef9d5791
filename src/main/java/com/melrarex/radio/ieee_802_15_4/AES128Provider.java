/*
 * Keeps a 16-byte AES-128 key, rejecting null or any other length, and leaves encryption and
 * decryption between offset buffer ranges to subclasses.
 */
package com.melrarex.radio.ieee_802_15_4;

public abstract class AES128Provider {

	protected byte[] key;

	public AES128Provider(byte[] key) {
		if (key == null) {
			throw new IllegalArgumentException();
		}
		if (key.length != 16) {
			throw new IllegalArgumentException();
		}
		// The array is stored by reference, so later changes by the caller show up here.
		this.key = key;
	}

	public abstract void encrypt(byte[] plaintext, int plainOffset, byte[] cipher, int cipherOffset, int length)
			throws Exception;

	public abstract void decrypt(byte[] cipher, int cipherOffset, byte[] plaintext, int plainOffset, int length)
			throws Exception;

}
