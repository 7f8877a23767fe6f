/*
 * Checks that a PacketEncoder, used through Parser.EncodeCallback, adds one byte array to its list
 * for each encoded packet, in call order. It covers both a string packet and a byte-array packet.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.payu.socketverification.socketclient.engineio.parser.PacketEncoder;
import com.payu.socketverification.socketclient.engineio.parser.Parser;

import org.junit.Test;

import java.util.ArrayList;

public class PacketEncoderTest {

    @Test
    public void framesStringAndBinaryPacketsInOrder() {
        ArrayList<Object> packets = new ArrayList<>();
        Parser.EncodeCallback callback = new PacketEncoder(packets);
        String text = "4hello, world";
        callback.encode(text);
        callback.encode(new byte[]{4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});

        assertEquals(2, packets.size());
        // The text frame is three header bytes, then a -1 byte, then each character as one byte;
        // for this 13-character text that comes to 17 bytes.
        byte[] expectedText = new byte[3 + text.length() + 1];
        expectedText[0] = 0;
        expectedText[1] = 1;
        expectedText[2] = 3;
        expectedText[3] = -1;
        for (int i = 0; i < text.length(); i++) {
            expectedText[4 + i] = (byte) text.charAt(i);
        }
        assertArrayEquals(expectedText, (byte[]) packets.get(0));
        // The binary frame keeps the same layout, with the 12 input bytes copied unchanged after
        // its header.
        assertArrayEquals(new byte[]{1, 1, 2, -1, 4, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
                (byte[]) packets.get(1));
    }
}
