package com.payu.socketverification.socketclient.engineio.parser;

import com.payu.socketverification.socketclient.client.ByteArrays;

import java.util.ArrayList;

public class PacketEncoder implements Parser.EncodeCallback {
    public final ArrayList packets;

    public PacketEncoder(ArrayList arrayList) {
        this.packets = arrayList;
    }

    @Override // com.payu.socketverification.socketclient.engineio.parser.Parser.EncodeCallback
    public void encode(Object obj) {
        // Header: type byte (0 = string, 1 = binary), length digits, then -1 as separator
        if (obj instanceof String) {
            String str = (String) obj;
            String valueOf = String.valueOf(str.length());
            byte[] bArr = new byte[valueOf.length() + 2];
            bArr[0] = 0;
            int i = 0;
            while (i < valueOf.length()) {
                int i2 = i + 1;
                bArr[i2] = (byte) Character.getNumericValue(valueOf.charAt(i));
                i = i2;
            }
            bArr[bArr.length - 1] = -1;
            ArrayList arrayList = this.packets;
            byte[][] bArr2 = new byte[2][];
            bArr2[0] = bArr;
            byte[] bArr3 = new byte[str.length()];
            for (int i3 = 0; i3 < bArr3.length; i3++) {
                bArr3[i3] = (byte) Character.codePointAt(str, i3);
            }
            bArr2[1] = bArr3;
            arrayList.add(ByteArrays.concat(bArr2));
            return;
        }
        byte[] bArr4 = (byte[]) obj;
        String valueOf2 = String.valueOf(bArr4.length);
        byte[] bArr5 = new byte[valueOf2.length() + 2];
        bArr5[0] = 1;
        int i4 = 0;
        while (i4 < valueOf2.length()) {
            int i5 = i4 + 1;
            bArr5[i5] = (byte) Character.getNumericValue(valueOf2.charAt(i4));
            i4 = i5;
        }
        bArr5[bArr5.length - 1] = -1;
        this.packets.add(ByteArrays.concat(new byte[][]{bArr5, bArr4}));
    }
}
