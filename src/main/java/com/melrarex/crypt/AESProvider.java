/*
 * Keeps the AES settings (ECB or CBC type, key and IV) on top of the block-buffering base, which
 * uses a 16-byte block. Every setter validates its input and then calls reset(), and reset()
 * rebuilds the working IV copy ivw from iv, so each new operation starts from the configured IV.
 */
package com.melrarex.crypt;

/**
 * <p>
 * This AES provider performs 128-bit AES operations using a key with a length
 * of 128 bit multiple (128, 256, 384, ...).
 * </p>
 * 
 * @see {@link BlockProvider}, {@link NativeAESProvider}
 */
public abstract class AESProvider extends BlockProvider {

	public static final int BLOCK_LENGTH = 16;

	public static final int TYPE_ECB = 0;
	public static final int TYPE_CBC = 1;

	protected int type;
	protected byte[] key;
	protected byte[] iv;
	protected byte[] ivw;

	protected AESProvider() {
		super(BLOCK_LENGTH);
	}

	public void setType(int type) {
		if (type == TYPE_CBC || type == TYPE_ECB) {
			this.type = type;
		} else {
			throw new IllegalArgumentException();
		}
		// Switching to CBC without an IV supplies a fresh block-length one, so the IV check in
		// doBlock passes.
		if (type == TYPE_CBC && iv == null) {
			iv = new byte[BLOCK_LENGTH];
		}
		reset();
	}

	public void setKey(byte[] key) {
		// The key length must be a positive multiple of 16: 32 is accepted, 24 is rejected.
		if (key == null || key.length == 0 || key.length % BLOCK_LENGTH != 0) {
			throw new IllegalArgumentException();
		}
		this.key = key;
		reset();
	}

	public void setIV(byte[] iv) {
		if (iv == null) {
			iv = new byte[BLOCK_LENGTH];
		}
		if (iv.length != AESProvider.BLOCK_LENGTH) {
			throw new IllegalArgumentException("Invalid IV length: " + iv.length);
		}
		this.iv = iv;
		reset();
	}

	protected void reset() {
		super.reset();
		if (iv != null) {
			ivw = iv.clone();
		}
	}

}
