/*
 * Common base for crypt providers: a validated encrypt or decrypt mode plus streaming update() and
 * doFinal() calls, with setMode() resetting state.
 */
package com.melrarex.crypt;

/**
 * Base class for crypt operations.
 */
public abstract class CryptProvider {

	public static final int MODE_ENCRYPT = 0;
	public static final int MODE_DECRYPT = 1;

	protected int mode;

	protected void reset() {
		// nothing
	}

	public void setMode(int mode) {
		switch (mode) {
		case MODE_ENCRYPT:
		case MODE_DECRYPT:
			break;
		default:
			throw new IllegalArgumentException();
		}
		this.mode = mode;
		reset();
	}

	public abstract byte[] update(byte[] in, int inOffset, int inLength);

	public byte[] update(byte[] in) {
		return update(in, 0, in.length);
	}

	public abstract byte[] doFinal();

	public byte[] doFinal(byte[] in, int inOffset, int inLength) {
		// ChunkBuffer drops null and empty results, so when neither call yields bytes, an empty
		// array is returned rather than null.
		ChunkBuffer cbuf = new ChunkBuffer();
		cbuf.add(update(in, inOffset, inLength));
		cbuf.add(doFinal());
		return cbuf.getBytes();
	}

	public byte[] doFinal(byte[] in) {
		return doFinal(in, 0, in.length);
	}

}
