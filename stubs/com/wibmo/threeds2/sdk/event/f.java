// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Challenge screen event. */
public class f {
    private final Object data;
    private final String message;
    private final Images images;

    public f(Object data, String message, Images images) {
        this.data = data;
        this.message = message;
        this.images = images;
    }

    public Object a() { return data; }

    public String b() { return message; }

    public Images c() { return images; }
}
