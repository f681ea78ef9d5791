package com.melrarex.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the board's hardware AES engine (NativeAESProvider): the block work is done by
 * javax.crypto, ECB or CBC as the provider's type says, chaining through the working IV.
 */
public class JavaAESProvider extends AESProvider {

	protected void doBlock(byte[] in, int inOff, byte[] out, int outOff, int len) {
		if (key == null) {
			throw new IllegalStateException("AES key required");
		}
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(mode == MODE_DECRYPT ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
					new SecretKeySpec(key, "AES"));
			byte[] block = new byte[BLOCK_LENGTH];
			for (int i = 0; i < len; i += BLOCK_LENGTH) {
				System.arraycopy(in, inOff + i, block, 0, BLOCK_LENGTH);
				if (type == TYPE_CBC && mode != MODE_DECRYPT) {
					for (int k = 0; k < BLOCK_LENGTH; k++) {
						block[k] ^= ivw[k];
					}
				}
				byte[] done = aes.doFinal(block);
				if (type == TYPE_CBC) {
					if (mode == MODE_DECRYPT) {
						for (int k = 0; k < BLOCK_LENGTH; k++) {
							done[k] ^= ivw[k];
						}
						System.arraycopy(in, inOff + i, ivw, 0, BLOCK_LENGTH);
					} else {
						System.arraycopy(done, 0, ivw, 0, BLOCK_LENGTH);
					}
				}
				System.arraycopy(done, 0, out, outOff + i, BLOCK_LENGTH);
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
