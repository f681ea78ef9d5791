/*
 * Checks CryptOutputStream and CryptInputStream over JavaAESProvider against the JDK's AES ciphers
 * with PKCS5 padding, in ECB and CBC, and then the provider's block, key and padding rules. aes
 * sets the key, the type, the IV (only for CBC) and the mode, in that order, and each stream gets
 * its own provider. The native preon32vm library must load when the class loads.
 */
package com.melrarex.crypt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptTest {

    static {
        // If the library is not on java.library.path, class initialization fails and none of the
        // tests here run.
        System.loadLibrary("preon32vm");
    }

    /**
     * Sixteen ASCII bytes each, matching the AES-128 key length and the CBC IV length.
     */
    static final byte[] KEY = "sixteen byte key".getBytes();
    static final byte[] IV = "initial vector!!".getBytes();

    static JavaAESProvider aes(int type, int mode) {
        JavaAESProvider p = new JavaAESProvider();
        p.setKey(KEY);
        p.setType(type);
        if (type == AESProvider.TYPE_CBC) {
            p.setIV(IV);
        }
        p.setMode(mode);
        return p;
    }

    static byte[] encryptThroughStream(int type, byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CryptOutputStream cos = new CryptOutputStream(out, aes(type, CryptProvider.MODE_ENCRYPT));
        // Writing 5 bytes, then a single byte, then the rest drives both the array and the
        // single-byte write paths across a block boundary.
        cos.write(plain, 0, 5);
        cos.write(plain[5]);
        cos.write(plain, 6, plain.length - 6);
        // close pads and flushes the last partial block, so 41 plaintext bytes become 48 bytes of
        // cipher text.
        cos.close();
        return out.toByteArray();
    }

    @Test
    public void ecbAndCbcStreamsMatchStandardAesWithPkcs5() throws Exception {
        byte[] plain = "forty-one bytes of plain text to encrypt!".getBytes();
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));

        byte[] ecbOut = encryptThroughStream(AESProvider.TYPE_ECB, plain);
        byte[] cbcOut = encryptThroughStream(AESProvider.TYPE_CBC, plain);
        assertArrayEquals(ecb.doFinal(plain), ecbOut);
        assertArrayEquals(cbc.doFinal(plain), cbcOut);

        // decrypted back through the input stream, with array reads
        CryptInputStream in = new CryptInputStream(new ByteArrayInputStream(cbcOut),
                aes(AESProvider.TYPE_CBC, CryptProvider.MODE_DECRYPT));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // A 7-byte buffer does not divide the 16-byte blocks, so reads must span block edges and
        // drop the padding at the end.
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
            back.write(buf, 0, n);
        }
        assertArrayEquals(plain, back.toByteArray());
    }

    @Test
    public void blockRulesAreEnforced() {
        JavaAESProvider none = aes(AESProvider.TYPE_ECB, CryptProvider.MODE_ENCRYPT);
        none.setPadding(BlockProvider.PADDING_NONE);
        assertEquals(16, none.doFinal(new byte[16], 0, 16).length);
        try {
            // Without padding, 10 bytes are not a whole block, so doFinal throws.
            none.doFinal(new byte[10], 0, 10);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // A 15-byte key is not a valid AES key length.
            new JavaAESProvider().setKey(new byte[15]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // a full block of padding comes back as nothing
        byte[] enc = aes(AESProvider.TYPE_ECB, CryptProvider.MODE_ENCRYPT).doFinal(new byte[0], 0, 0);
        assertEquals(16, enc.length);
        // Decrypting that single block removes all 16 padding bytes, which leaves an empty result.
        assertEquals(0, aes(AESProvider.TYPE_ECB, CryptProvider.MODE_DECRYPT).doFinal(enc, 0, 16).length);
    }
}
