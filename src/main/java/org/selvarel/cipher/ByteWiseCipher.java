/*
 * Base for ciphers that transform one byte at a time: subclasses implement process, and
 * processBytes applies it across a range.
 */
package org.selvarel.cipher;

public abstract class ByteWiseCipher implements BlockCipher {

    private final BlockCipher cipher;

    protected ByteWiseCipher(BlockCipher cipher) {
        this.cipher = cipher;
    }

    protected abstract byte process(byte in);

    /**
     * Checks both ranges before writing anything, so outOff 10 with length 8 into a 16-byte out
     * throws; on success it returns length.
     */
    public int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff) {
        if (outOff + length > out.length) {
            throw new DataLengthException("output buffer too short");
        }

        if (inOff + length > in.length) {
            throw new DataLengthException("input buffer too small");
        }

        int endOffset = inOff + length;

        while (inOff < endOffset) {
            out[outOff] = process(in[inOff]);
            inOff++;
            outOff++;
        }
        return length;
    }
}
