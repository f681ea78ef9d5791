/*
 * Buffers input in remaining and passes only whole blocks to the subclass's doBlock. update()
 * appends the input and processes what it can, and doFinal() adds or strips padding and then
 * resets. On decrypt with padding, update holds back the last block so that removePadding() can
 * read the pad length from the final decrypted block.
 */
package com.melrarex.crypt;

import com.melrarex.vm.VM;

/**
 * Block cipher provider base class.
 */
public abstract class BlockProvider extends CryptProvider {

	public static final int PADDING_PKCS5 = 0;
	public static final int PADDING_NONE = 1;

	protected int padding;
	protected int blockLength;
	protected byte[] remaining;

	protected BlockProvider(int blockLength) {
		this.blockLength = blockLength;
	}

	public void setPadding(int padding) {
		this.padding = padding;
		reset();
	}

	// --------------------------------------------------------------------------

	protected void reset() {
		super.reset();
		remaining = null;
	}

	protected abstract void doBlock(byte[] in, int inOff, byte[] out,
			int outOff, int numBytes);

	/**
	 * Checks if the block length is valid (> 0). Subclasses that do not define
	 * a valid block length in the constructor need to override this method and
	 * provide a valid value. An {@link IllegalStateException} is thrown if no
	 * valid value (> 0) is returned.
	 */
	protected void checkBlockLength() {
		if (blockLength <= 0) {
			throw new IllegalStateException("Invalid block length");
		}
	}

	protected void addRemaining(byte[] in, int off, int len) {
		if (remaining != null) {
			byte[] buf = new byte[remaining.length + len];
			System.arraycopy(remaining, 0, buf, 0, remaining.length);
			System.arraycopy(in, off, buf, remaining.length, len);
			remaining = buf;
		} else {
			remaining = new byte[len];
			System.arraycopy(in, off, remaining, 0, len);
		}
	}

	protected byte[] doUpdate(int numBlocks) {
		// Zero or negative counts, such as the -1 from a short decrypt input, produce no output
		// and leave remaining untouched.
		if (numBlocks <= 0) {
			return null;
		}

		byte[] out = null;
		int len = numBlocks * blockLength;
		out = new byte[len];
		doBlock(remaining, 0, out, 0, len);

		// adjust remaining
		if (len == remaining.length) {
			remaining = null;
		} else {
			byte[] tmp = new byte[remaining.length - len];
			System.arraycopy(remaining, len, tmp, 0, tmp.length);
			remaining = tmp;
		}

		return out;
	}

	// --------------------------------------------------------------------------

	public byte[] update(byte[] in, int off, int len) {
		if (!VM.checkArrayParams(in, off, len)) {
			return null;
		}
		checkBlockLength();
		addRemaining(in, off, len);
		// Decrypt example with padding: 40 buffered bytes give 2 blocks, minus the held-back one,
		// so 16 bytes are processed and 24 stay buffered.
		int numBlocks = remaining.length / blockLength;
		if ((mode == MODE_DECRYPT) && (padding != PADDING_NONE)) {
			numBlocks--;
		}
		return doUpdate(numBlocks);
	}

	// --------------------------------------------------------------------------

	protected byte[] addPadding() {
		if (padding == PADDING_NONE) {
			if (remaining == null) {
				return null;
			}
			throw new IllegalStateException(
					"No padding but remaining data available");
		}
		byte[] pad = null;
		if (remaining != null) {
			// On encrypt, update leaves fewer than blockLength bytes buffered. With blockLength 16
			// and 5 bytes left, the pad is 11 bytes of value 11; with nothing left, a full block
			// of 16s is added.
			pad = new byte[blockLength - remaining.length];
		} else {
			pad = new byte[blockLength];
		}
		for (int i = 0; i < pad.length; i++) {
			pad[i] = (byte) pad.length;
		}
		return update(pad, 0, pad.length);
	}

	protected byte[] removePadding() {
		if (padding == PADDING_NONE) {
			if (remaining == null) {
				return null;
			}
			throw new IllegalStateException(
					"No padding mode but remaining data available");
		}
		// Decrypt needs exactly one held-back block here; any other buffered length means the
		// input was not a whole number of blocks.
		if (remaining.length != blockLength) {
			throw new IllegalStateException(
					"Remaining data length > block size");
		}
		byte[] out = doUpdate(1);
		int padLen = (out[out.length - 1] & 0xFF);
		if (padLen > blockLength) {
			throw new IllegalStateException("Padding invalid");
		}
		// A pad that fills the whole block leaves no plaintext, so null is returned.
		if (padLen == out.length) {
			return null;
		}
		byte[] tmp = new byte[out.length - padLen];
		System.arraycopy(out, 0, tmp, 0, tmp.length);
		return tmp;
	}

	protected byte[] doPadding() {
		if (mode == MODE_DECRYPT) {
			return removePadding();
		}
		return addPadding();
	}

	public byte[] doFinal() {
		checkBlockLength();
		byte[] out = doPadding();
		// Resetting after finishing clears buffered bytes, so the provider can run a new operation
		// with the same settings.
		reset();
		return out;
	}

}
