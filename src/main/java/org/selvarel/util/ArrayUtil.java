/*
 * A static helper that writes one byte value into every slot of an array.
 */
package org.selvarel.util;

public final class ArrayUtil {

    private ArrayUtil() {}

    public static void fill(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }
}
