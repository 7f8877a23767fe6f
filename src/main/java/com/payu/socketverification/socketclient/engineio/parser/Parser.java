package com.payu.socketverification.socketclient.engineio.parser;

public class Parser {

    /** Receives each encoded packet of a payload. */
    public interface EncodeCallback {
        /**
         * data is an Object, so receivers check its type before use.
         */
        void encode(Object data);
    }
}
