/*
 * Encodes each packet handed to the encode callback into one byte array and appends it to the list
 * passed to the constructor, so the caller owns that list and reads the frames from it. Each frame
 * is a header followed by the payload. The header holds a type byte (0 for a String, 1 for
 * anything else), then one byte per decimal digit of the payload length, then -1.
 */
package com.payu.socketverification.socketclient.engineio.parser;

import com.payu.socketverification.socketclient.client.ByteArrays;

import java.util.ArrayList;

public class PacketEncoder implements Parser.EncodeCallback {
    public final ArrayList packets;

    public PacketEncoder(ArrayList packets) {
        this.packets = packets;
    }

    @Override // com.payu.socketverification.socketclient.engineio.parser.Parser.EncodeCallback
    public void encode(Object data) {
        // Header: type byte (0 = string, 1 = binary), length digits, then -1 as separator
        if (data instanceof String) {
            String text = (String) data;
            String lengthDigits = String.valueOf(text.length());
            byte[] header = new byte[lengthDigits.length() + 2];
            header[0] = 0;
            int i = 0;
            while (i < lengthDigits.length()) {
                int i2 = i + 1;
                // Stores the numeric value of each digit, not its character code: a 42-char string
                // gives the header {0, 4, 2, -1}.
                header[i2] = (byte) Character.getNumericValue(lengthDigits.charAt(i));
                i = i2;
            }
            header[header.length - 1] = -1;
            byte[][] parts = new byte[2][];
            parts[0] = header;
            byte[] textBytes = new byte[text.length()];
            for (int i3 = 0; i3 < textBytes.length; i3++) {
                // One byte per char: the code point at that index is narrowed to its low 8 bits,
                // so the payload length always equals text.length().
                textBytes[i3] = (byte) Character.codePointAt(text, i3);
            }
            parts[1] = textBytes;
            this.packets.add(ByteArrays.concat(parts));
            return;
        }
        // Any non-String argument is cast to byte[]; any other type throws ClassCastException
        // here.
        byte[] bytes = (byte[]) data;
        String lengthDigits = String.valueOf(bytes.length);
        byte[] header = new byte[lengthDigits.length() + 2];
        header[0] = 1;
        int i4 = 0;
        while (i4 < lengthDigits.length()) {
            int i5 = i4 + 1;
            header[i5] = (byte) Character.getNumericValue(lengthDigits.charAt(i4));
            i4 = i5;
        }
        header[header.length - 1] = -1;
        this.packets.add(ByteArrays.concat(new byte[][]{header, bytes}));
    }
}
