/*
 * The shift register cfbV starts as the IV. At the start of each segment the underlying cipher
 * encrypts the register into cipherOut, and each input byte is XORed with the next cipherOut byte
 * while the ciphertext collects in feedbackBuf. When blockSize bytes are done, the register shifts
 * left by blockSize and that ciphertext fills its tail. The underlying cipher is only used
 * forward, so init keys it with true in both directions.
 */
package org.selvarel.cipher.modes;

import org.selvarel.cipher.BlockCipher;
import org.selvarel.cipher.ByteWiseCipher;
import org.selvarel.cipher.CipherParameters;
import org.selvarel.cipher.params.IvParameters;
import org.selvarel.util.ArrayUtil;

// Cipher feedback mode over an underlying block cipher, one byte at a time.
public class CfbBlockCipher extends ByteWiseCipher {
    private byte cfbV[];
    private byte cipherOut[];
    private byte feedbackBuf[];
    private byte iv[];
    private int bytePos;
    private int blockSize;
    private BlockCipher cipher = null;
    private boolean encrypting;

    /**
     * bitRoundSize must be a multiple of 8 no larger than the underlying block in bits: 8 gives
     * one-byte segments, and 128 on a 16-byte cipher gives full-block segments.
     */
    public CfbBlockCipher(BlockCipher cipher, int bitRoundSize) {

        super(cipher);
        this.cipher = cipher;

        blockSize = bitRoundSize / 8;

        iv = new byte[cipher.getBlockSize()];
        cfbV = new byte[cipher.getBlockSize()];
        cipherOut = new byte[cipher.getBlockSize()];
        feedbackBuf = new byte[blockSize];
    }

    private byte encryptByte(byte in) {
        if (bytePos == 0) {
            cipher.processBlock(cfbV, 0, cipherOut, 0);
        }

        byte out = (byte) (cipherOut[bytePos] ^ in);
        // Encryption feeds back the output byte, which is the ciphertext.
        feedbackBuf[bytePos++] = out;

        if (bytePos == blockSize) {
            bytePos = 0;

            // With a 16-byte register and 8-byte segments, bytes 8..15 move to 0..7 and the
            // segment's ciphertext fills 8..15.
            System.arraycopy(cfbV, blockSize, cfbV, 0, cfbV.length - blockSize);
            System.arraycopy(feedbackBuf, 0, cfbV, cfbV.length - blockSize, blockSize);
        }

        return out;
    }

    private byte decryptByte(byte in) {
        if (bytePos == 0) {
            cipher.processBlock(cfbV, 0, cipherOut, 0);
        }

        // Decryption feeds back the input byte, stored before the XOR, because here the input is
        // the ciphertext.
        feedbackBuf[bytePos] = in;
        byte out = (byte) (cipherOut[bytePos++] ^ in);

        if (bytePos == blockSize) {
            bytePos = 0;

            System.arraycopy(cfbV, blockSize, cfbV, 0, cfbV.length - blockSize);
            System.arraycopy(feedbackBuf, 0, cfbV, cfbV.length - blockSize, blockSize);
        }

        return out;
    }

    @Override
    protected byte process(byte in) {
        return encrypting ? encryptByte(in) : decryptByte(in);
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        processBytes(in, inOff, blockSize, out, outOff);
        return blockSize;
    }

    public void init(boolean encrypting, CipherParameters params) {
        this.encrypting = encrypting;
        if (params instanceof IvParameters) {
            IvParameters ivParam = (IvParameters) params;
            byte[] ivBytes = ivParam.getIv();

            // A short IV is right-aligned over zeros: a 12-byte IV in a 16-byte block fills
            // iv[4..15] and zeroes iv[0..3], while a longer IV contributes only its first
            // block-size bytes.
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
        System.arraycopy(iv, 0, cfbV, 0, iv.length);

        ArrayUtil.fill(feedbackBuf, (byte) 0);

        // With bytePos at 0, the next byte encrypts the restored register to get a fresh keystream
        // block.
        bytePos = 0;

        cipher.reset();
    }
}
