package com.melrarex.crypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter that en-/decrypts the data written to the output stream
 * with the specified crypt provider.
 */
public class CryptOutputStream extends FilterOutputStream {

	protected final CryptProvider crypt;
	protected byte[] oneByte;

	/**
	 * Create crypt output stream.
	 * 
	 * @param out
	 *            The destination output stream.
	 * @param crypt
	 *            The crypt provider. The provider must have already been
	 *            initialized with a mode.
	 */
	public CryptOutputStream(OutputStream out, CryptProvider crypt) {
		super(out);
		// This one-byte array is reused, and the synchronized write(int) guards it.
		this.oneByte = new byte[1];
		this.crypt = crypt;
	}

	public synchronized void write(int b) throws IOException {
		oneByte[0] = (byte) b;
		write(oneByte, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > 0) {
			byte[] update = crypt.update(b, off, len);
			// update returns null while less than a whole block is buffered.
			if (update != null) {
				out.write(update);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			// The output of doFinal (padding, or the last decrypted block) is written before
			// closing. The finally block closes the target stream even if doFinal throws.
			byte[] finalData = crypt.doFinal();
			if (finalData != null) {
				out.write(finalData);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

}
