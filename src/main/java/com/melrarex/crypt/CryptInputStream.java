package com.melrarex.crypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream filter that en-/decrypts the data read from the input stream
 * with the specified crypt provider.
 */
public class CryptInputStream extends FilterInputStream {

	private final CryptProvider crypt;

	private final byte[] inputBuffer;
	private byte[] outputBuffer;
	private int outputIndex;
	private boolean finished;

	/**
	 * Create crypt input stream.
	 * 
	 * @param in
	 *            The source input stream.
	 * @param crypt
	 *            The crypt provider. The provider must have already been
	 *            initialized with a mode.
	 */
	public CryptInputStream(InputStream in, CryptProvider crypt) {
		super(in);

		// The source is read in chunks of up to 20 bytes. The provider buffers any part of a
		// block.
		inputBuffer = new byte[20];
		this.crypt = crypt;
	}

	// --------------------------------------------------------------------------

	public int read() throws IOException {
		// End of stream is reported only after the output of doFinal has been drained.
		if (finished && (outputBuffer == null)) {
			return -1;
		}

		int r;
		if (outputBuffer != null) {
			r = outputBuffer[outputIndex++] & 0xFF;
			// Drops the used-up buffer so the next read fetches more data.
			if (outputBuffer.length == outputIndex) {
				outputBuffer = null;
				outputIndex = 0;
			}
			return r;
		}

		// update can return null while a block is incomplete or held back, so reading goes on
		// until there is output or the source ends.
		while ((outputBuffer == null) && !finished) {
			r = in.read(inputBuffer);
			if (r == -1) {
				finished = true;
				// doFinal can return null. The recursive read then returns -1.
				outputBuffer = crypt.doFinal();
				break;
			} else {
				outputBuffer = crypt.update(inputBuffer, 0, r);
			}
		}

		// Recurses to return the first byte of the new buffer, or -1 at the end.
		return read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int c = read();
		if (c == -1) {
			return -1;
		}
		b[off] = (byte) c;
		int n = 1;
		// bytes already en-/decrypted go along; nothing more is waited for
		while (n < len && outputBuffer != null) {
			b[off + n++] = (byte) read();
		}
		return n;
	}

	// --------------------------------------------------------------------------

	public void close() throws IOException {
		in.close();
		// Buffered state is discarded; doFinal is not called here.
		crypt.reset();
	}

}
