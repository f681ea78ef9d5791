/*
 * AES provider that hands block work to a native doCmd call, chosen by mode and type; reset() also
 * drops nativeContext.
 */
package com.melrarex.crypt;

public class NativeAESProvider extends AESProvider {

	protected static final int CMD_ECB_ENCRYPT = 1;
	protected static final int CMD_ECB_DECRYPT = 2;
	protected static final int CMD_CBC_ENCRYPT = 3;
	protected static final int CMD_CBC_DECRYPT = 4;

	protected byte[] nativeContext;

	protected native int doCmd(int cmd);

	// --------------------------------------------------------------------------

	public void reset() {
		super.reset();
		this.nativeContext = null;
	}

	// --------------------------------------------------------------------------

	protected void doBlock(byte[] in, int inOff, byte[] out, int outOff, int len) {
		// The key and, for CBC, the working IV must be set before any block is processed.
		if (key == null) {
			throw new IllegalStateException("AES key required");
		}
		if (ivw == null && type == TYPE_CBC) {
			throw new IllegalStateException("IV required");
		}
		// Decrypt maps to command 2 (ECB) or 4 (CBC), and encrypt to 1 or 3; any mode other than
		// MODE_DECRYPT counts as encrypt.
		int cmd = 0;
		if (mode == MODE_DECRYPT) {
			if (type == TYPE_CBC) {
				cmd = CMD_CBC_DECRYPT;
			} else {
				cmd = CMD_ECB_DECRYPT;
			}
		} else {
			if (type == TYPE_CBC) {
				cmd = CMD_CBC_ENCRYPT;
			} else {
				cmd = CMD_ECB_ENCRYPT;
			}
		}
		int r = doCmd(cmd);
		if (r != 0) {
			throw new RuntimeException("Native AES error: " + r);
		}
	}

}
