/*
 * Checks CfbBlockCipher and OfbBlockCipher over AesEngine against the JDK's AES/CFB, AES/CFB8 and
 * AES/OFB with NoPadding, all on one fixed 100-byte plaintext. jce makes the reference ciphertext
 * in a single doFinal. run pushes the same data through the mode under test in pieces of a chosen
 * size, so the test compares how the mode carries a part-used block from one processBytes call to
 * the next. Decryptors built with init(false, ...) must turn that reference back into PLAIN. The
 * last test checks that processBytes throws DataLengthException for too little input or output and
 * leaves the output array untouched.
 */
package org.selvarel.cipher.modes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.selvarel.cipher.ByteWiseCipher;
import org.selvarel.cipher.DataLengthException;
import org.selvarel.cipher.engines.AesEngine;
import org.selvarel.cipher.params.IvParameters;
import org.selvarel.cipher.params.KeyParameter;

/** CFB and OFB over AES against javax.crypto. */
public class BlockCipherModesTest {
    /**
     * 32 ASCII bytes, so the JDK and AesEngine both run AES-256 with the same key.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();
    /**
     * 100 bytes is six whole 16-byte blocks plus 4, so every run ends on a partial block.
     */
    private static final byte[] PLAIN = new byte[100];

    static {
        // Byte i is i*7 truncated to 8 bits, so values wrap past 255 (i = 37 gives 259, stored as
        // 3).
        for (int i = 0; i < PLAIN.length; i++) PLAIN[i] = (byte) (i * 7);
    }

    private static byte[] jce(String transformation, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return c.doFinal(PLAIN);
    }

    /** Runs data through the cipher in pieces of the given size (the last may be shorter). */
    private static byte[] run(ByteWiseCipher c, byte[] data, int piece) {
        byte[] out = new byte[data.length];
        // Piece 37 gives calls at offsets 0, 37 and 74 with lengths 37, 37 and 26. The output uses
        // the same offset because these modes emit one byte per input byte.
        for (int off = 0; off < data.length; off += piece) {
            c.processBytes(data, off, Math.min(piece, data.length - off), out, off);
        }
        return out;
    }

    @Test
    public void cfbAgreesWithStandardAesCfb() throws Exception {
        byte[] expected = jce("AES/CFB/NoPadding", IV);
        // Sizes 1, 5 and 37 split blocks at shifting points, 16 matches the AES block, and 100 is
        // a single call.
        for (int piece : new int[] {1, 5, 16, 37, 100}) {
            // The second argument pairs with the JDK name: 128 goes with full-block CFB here, and
            // 8 goes with CFB8 below.
            CfbBlockCipher enc = new CfbBlockCipher(new AesEngine(), 128);
            enc.init(true, new IvParameters(new KeyParameter(KEY), IV));
            assertArrayEquals("piece " + piece, expected, run(enc, PLAIN, piece));
            CfbBlockCipher dec = new CfbBlockCipher(new AesEngine(), 128);
            dec.init(false, new IvParameters(new KeyParameter(KEY), IV));
            assertArrayEquals(PLAIN, run(dec, expected, piece));
        }

        CfbBlockCipher cfb8 = new CfbBlockCipher(new AesEngine(), 8);
        cfb8.init(true, new IvParameters(new KeyParameter(KEY), IV));
        assertArrayEquals(jce("AES/CFB8/NoPadding", IV), run(cfb8, PLAIN, 3));

        // A 12-byte IV lands behind four zero bytes; a new IV alone keeps the key.
        CfbBlockCipher c = new CfbBlockCipher(new AesEngine(), 128);
        c.init(true, new IvParameters(new KeyParameter(KEY), Arrays.copyOf(IV, 12)));
        byte[] padded = new byte[16];
        System.arraycopy(IV, 0, padded, 4, 12);
        assertArrayEquals(jce("AES/CFB/NoPadding", padded), run(c, PLAIN, 9));
        // Exactly 16 ASCII characters, so this IV fills the register with no zero padding.
        byte[] iv2 = "another16byteIV!".getBytes();
        c.init(true, new IvParameters(null, iv2));
        assertArrayEquals(jce("AES/CFB/NoPadding", iv2), run(c, PLAIN, 9));
    }

    @Test
    public void ofbAgreesWithStandardAesOfb() throws Exception {
        byte[] expected = jce("AES/OFB/NoPadding", IV);
        OfbBlockCipher enc = new OfbBlockCipher(new AesEngine(), 128);
        enc.init(true, new IvParameters(new KeyParameter(KEY), IV));
        assertArrayEquals(expected, run(enc, PLAIN, 7));
        // reset goes back to the IV's starting state, and OFB's keystream does not depend on the
        // data. So running the encryptor again over the ciphertext, a byte at a time, gives back
        // PLAIN.
        enc.reset();
        assertArrayEquals(PLAIN, run(enc, expected, 1));
    }

    @Test
    public void shortBuffersThrowAndWriteNothing() {
        OfbBlockCipher c = new OfbBlockCipher(new AesEngine(), 128);
        c.init(true, new IvParameters(new KeyParameter(KEY), IV));
        // Ten bytes, checked at the end to still be all zero, so each rejected call must fail
        // before it writes anything.
        byte[] out = new byte[10];
        try {
            // 11 bytes into a 10-byte output.
            c.processBytes(PLAIN, 0, 11, out, 0);
            fail("output too short");
        } catch (DataLengthException expected) {
        }
        try {
            // Offset 95 plus 8 is 103, past the 100 input bytes.
            c.processBytes(PLAIN, 95, 8, out, 0);
            fail("input too short");
        } catch (DataLengthException expected) {
        }
        try {
            // Offset 6 plus 5 is 11, past the 10 output bytes.
            c.processBytes(PLAIN, 0, 5, out, 6);
            fail("output too short at offset");
        } catch (DataLengthException expected) {
        }
        assertArrayEquals(new byte[10], out);
    }
}
