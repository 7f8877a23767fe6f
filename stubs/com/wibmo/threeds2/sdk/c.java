// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk;

/** Challenge status receiver. */
public interface c {
    void a();

    void b(com.wibmo.threeds2.sdk.event.c e);

    void c(com.wibmo.threeds2.sdk.event.e e);

    void d(com.wibmo.threeds2.sdk.event.c e);

    void e(com.wibmo.threeds2.sdk.event.a e);

    void f(com.wibmo.threeds2.sdk.event.f e);

    void g(com.wibmo.threeds2.sdk.event.d e);
}
