/*
 * Provides concat, which joins byte arrays into one.
 */
package com.payu.socketverification.socketclient.client;

public class ByteArrays {

    /** Joins the arrays, in order, into one new array. */
    public static byte[] concat(byte[][] arrays) {
        // The lengths are summed first so the result is allocated once. For example, arrays of 2
        // and 3 bytes give 5, with the second copied at offset 2.
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
