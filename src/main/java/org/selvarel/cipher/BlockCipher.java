/*
 * Block cipher contract: init with a direction and parameters, then process whole blocks; reset
 * restarts.
 */
package org.selvarel.cipher;

public interface BlockCipher {

    public void init(boolean encrypting, CipherParameters params);

    public int getBlockSize();

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    public void reset();

}
