/*
 * Works like the CFB class above, except that the register is fed back with the keystream block
 * itself rather than with ciphertext. The keystream therefore never depends on the data, and
 * encryption and decryption are the same XOR, so init ignores forEncryption and keys the
 * underlying cipher forward.
 */
package org.selvarel.cipher.modes;

import org.selvarel.cipher.BlockCipher;
import org.selvarel.cipher.ByteWiseCipher;
import org.selvarel.cipher.CipherParameters;
import org.selvarel.cipher.params.IvParameters;

// Output feedback mode over an underlying block cipher, one byte at a time.
public class OfbBlockCipher extends ByteWiseCipher {
    private final BlockCipher cipher;
    private final int blockSize;
    private byte ofbV[];
    private byte ofbOutput[];
    private byte iv[];
    private int bytePos;

    public OfbBlockCipher(BlockCipher cipher, int bitRoundSize) {
        super(cipher);
        this.cipher = cipher;
        // Segment size in bytes, so bitRoundSize 64 gives 8; it must not exceed the underlying
        // block size.
        blockSize = bitRoundSize / 8;

        iv = new byte[cipher.getBlockSize()];
        ofbV = new byte[cipher.getBlockSize()];
        ofbOutput = new byte[cipher.getBlockSize()];
    }

    @Override
    protected byte process(byte in) {
        if (bytePos == 0) {
            cipher.processBlock(ofbV, 0, ofbOutput, 0);
        }

        byte out = (byte) (ofbOutput[bytePos++] ^ in);

        if (bytePos == blockSize) {
            bytePos = 0;

            System.arraycopy(ofbV, blockSize, ofbV, 0, ofbV.length - blockSize);
            // The register's tail takes the first blockSize keystream bytes just used: with a
            // 16-byte block and 8-byte segments, ofbV[8..15] gets ofbOutput[0..7].
            System.arraycopy(ofbOutput, 0, ofbV, ofbV.length - blockSize, blockSize);
        }
        return out;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        processBytes(in, inOff, blockSize, out, outOff);
        return blockSize;
    }

    public void init(boolean forEncryption, CipherParameters params) {

        if (params instanceof IvParameters) {
            IvParameters ivParam = (IvParameters) params;
            byte[] ivBytes = ivParam.getIv();

            // Same IV alignment as CFB: a short IV is right-aligned over leading zeros, and a
            // longer one is cut to the block size.
            if (ivBytes.length < iv.length) {
                System.arraycopy(ivBytes, 0, iv, iv.length - ivBytes.length, ivBytes.length);
                for (int i = 0; i < iv.length - ivBytes.length; i++) {
                    iv[i] = 0;
                }
            } else {
                System.arraycopy(ivBytes, 0, iv, 0, iv.length);
            }

            reset();

            if (ivParam.getParameters() != null) {
                cipher.init(true, ivParam.getParameters());
            }
        } else {
            reset();

            if (params != null) {
                cipher.init(true, params);
            }
        }
    }

    public void reset() {
        // Restoring the register and zeroing bytePos restarts the keystream from the IV on the
        // next byte.
        System.arraycopy(iv, 0, ofbV, 0, iv.length);

        bytePos = 0;

        cipher.reset();
    }

}
